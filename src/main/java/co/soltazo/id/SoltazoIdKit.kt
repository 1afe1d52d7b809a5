/*
 * Brings the kit up once: the soltazo-id Firebase app from the game's config, the player's
 * SoltazoId for the game named by the namespace, and the scope the kit's work runs in.
 */
package co.soltazo.id

import android.content.Context
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SoltazoIdKit private constructor(
    internal val context: Context,
    val config: Config,
    val id: SoltazoId,
    val scope: CoroutineScope,
) {
    data class Config(val apiKey: String, val appId: String, val projectId: String, val webClientId: String = "")

    /** Stores the signed-in player's card for this game; friends read it through friendActivity. */
    fun publish(card: Map<String, Any>) {
        scope.launch {
            try {
                id.publishCard(card)
            } catch (e: Exception) {
                id.log("publish failed", e)
            }
        }
    }

    /** Joins a hub page shown in [webView] to the player's SoltazoId. */
    fun hubBridge(webView: WebView) = SoltazoHubBridge(id, webView, scope)

    companion object {
        private const val APP_NAME = "soltazo-id"

        @Volatile
        var instance: SoltazoIdKit? = null
            private set

        /** Brings the kit up once (a second call gives the same kit) and signs a guest in. */
        @Synchronized
        fun init(context: Context, config: Config, namespace: String): SoltazoIdKit? {
            instance?.let { return it }
            val app = try {
                FirebaseApp.getApps(context).firstOrNull { it.name == APP_NAME } ?: FirebaseApp.initializeApp(
                    context,
                    FirebaseOptions.Builder().setApiKey(config.apiKey).setApplicationId(config.appId)
                        .setProjectId(config.projectId).build(),
                    APP_NAME,
                )
            } catch (e: Exception) {
                return null
            }
            val kit = SoltazoIdKit(context.applicationContext, config, SoltazoId(app, namespace), CoroutineScope(SupervisorJob() + Dispatchers.Main))
            instance = kit
            kit.scope.launch {
                try {
                    kit.id.idTask()
                } catch (e: Exception) {
                    kit.id.log("sign-in failed", e)
                }
            }
            return kit
        }
    }
}
