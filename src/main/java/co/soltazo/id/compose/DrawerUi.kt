/*
 * Binds one player to a kit, a skin and a shared DrawerWork so composables can offer actions and
 * server reads. Action hands its block to work.run, which serialises actions and bumps
 * work.refresh on success. Load keys its effect on that counter, so each finished action re-runs
 * every Load's fetch on the same work. Both check the signed-in uid first, so a mismatched account
 * fails rather than acting for the wrong player.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import co.soltazo.id.SoltazoId
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.Player
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** The action and load building blocks, bound to one player. */
public class DrawerUi(
    public val kit: SoltazoIdKit,
    public val player: Player,
    public val skin: DrawerSkin,
    public val work: DrawerWork,
) {
    /** The kit's id. */
    public val id: SoltazoId get() = kit.id

    /** The signed-in Auth user must be the player's uid. */
    public fun checkAccount() {
        // check throws IllegalStateException when no user is signed in or the uid differs;
        // work.run turns that into its message, and Load turns it into the Retry state.
        check(kit.id.auth.currentUser?.uid == player.uid)
    }

    /**
     * One action: runs the block through [work]. A tap while busy is dropped,
     * so actions stay ordered.
     */
    @Composable
    public fun Action(
        label: String,
        mark: Mark,
        enabled: Boolean = true,
        run: suspend () -> Unit,
    ) {
        // Remembered per DrawerUi and run block, so recomposition reuses the same lambda unless
        // either changes.
        val onClick = remember(this, run) {
            {
                work.run {
                    checkAccount()
                    run()
                }
            }
        }
        // Greyed out while any action on this work is busy; work.run also drops taps that land
        // before the recomposition that disables the button.
        skin.Button(label = label, mark = mark, enabled = enabled && !work.busy, onClick = onClick)
    }

    /**
     * One server read, shown once it lands. Bounded by a timeout and re-keyed
     * with the refresh counter, so a Retry tap reaches [fetch] again.
     */
    @Composable
    public fun <T> Load(
        fetch: suspend () -> T,
        initial: T? = null,
        show: @Composable (T) -> Unit,
    ) {
        var data by remember { mutableStateOf(initial) }
        var failed by remember { mutableStateOf(false) }
        LaunchedEffect(work.refresh) {
            failed = false
            // With a non-null initial, that value is shown while the fetch runs, because failed is
            // false and data is non-null.
            data = initial
            try {
                checkAccount()
                // A timeout after 18 seconds and a fetch returning null both leave data null, so
                // both end in Retry rather than endless loading.
                data = withTimeoutOrNull(18000L) { fetch() }
                failed = data == null
            } catch (cancelled: CancellationException) {
                // Rethrown so a new refresh key or leaving composition cancels the effect without
                // showing Retry.
                throw cancelled
            } catch (_: Exception) {
                failed = true
            }
        }
        val ready = data
        when {
            ready != null && !failed -> show(ready)
            // The Retry tap increments work.refresh, which re-keys this Load and every other one
            // on the same work, so they all fetch again.
            failed ->
                skin.Button(
                    label = stringResource(R.string.lid_retry),
                    mark = Mark.CONFIRM,
                    enabled = true,
                    onClick = remember(this) { { work.refresh++ } },
                )
            else -> skin.LoadingState()
        }
    }
}
