/*
 * Raises the waiting flag while awaiting idTask for up to 12000 ms, then always lowers it.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.MutableState
import co.soltazo.id.SoltazoId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

suspend fun waitForSoltazoId(waiting:MutableState<Boolean>,id:SoltazoId){
waiting.value=true
try{withTimeoutOrNull(12000){id.idTask()}}
catch(e:CancellationException){throw e}
catch(e:Exception){}
finally{waiting.value=false}
}
