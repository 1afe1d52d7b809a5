/*
 * Holds the Compose state shared by one player's drawer actions and runs those actions one at a
 * time in the given coroutine scope. run sets busy before launching and clears it in finally, so a
 * failed or cancelled block still frees the next tap. Success bumps refresh so keyed sections
 * refetch, and failure sets message to the supplied error text.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-player work state: the scope every action launches in, the
 * busy/confirm/message state shared one action at a time, the reward stash,
 * and the refresh counter sections re-key on.
 */
class DrawerWork(private val scope: CoroutineScope, private val error: String) {
    var busy by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var confirm by mutableStateOf<Prompt?>(null)

    /** Sections re-key on this counter and re-fetch their read. */
    var refresh by mutableIntStateOf(0)

    /** The stashed rewards. */
    var rewards: Pair<String, Inbox?>? = null

    /** Runs [block] in the scope; a tap while busy is dropped. */
    fun run(block: suspend () -> Unit) {
        // busy is set before launch returns, so a second call made before the block starts is also
        // dropped.
        if (busy) return
        // Clears the previous action's error as soon as a new action starts.
        message = null
        busy = true
        scope.launch {
            try {
                block()
                // Reached only when the block returns normally, so a failed action triggers no
                // refetch.
                refresh++
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Every failure, including checkAccount's IllegalStateException, shows the same
                // fixed text and discards the exception.
                message = error
            } finally {
                busy = false
            }
        }
    }
}
