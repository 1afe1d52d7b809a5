/*
 * Captures the drawer's dependencies and shared page, waiting, codes and claim states in a
 * callable object, so each call with a content scope, page, composer and int runs drawerContent.
 * The states are MutableState holders passed by reference, so writes made during drawerContent
 * reach the code that created them.
 */
package co.soltazo.id.compose

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.Player

internal class PlayerDrawerLambda19(
    private val kit: SoltazoIdKit,
    private val player: Player,
    private val skin: DrawerSkin,
    private val work: DrawerWork,
    private val content: PlayerContent?,
    private val onClose: () -> Unit,
    private val codes: Boolean,
    private val pageState: MutableState<DrawerPage>,
    private val waitingState: MutableState<Boolean>,
    private val codesState: MutableState<String>,
    private val claimState: MutableState<String?>
) : Function4<AnimatedContentScope, DrawerPage, Composer?, Int, Any> {
    /**
     * The captured values go first, in constructor order, then the four call arguments;
     * drawerContent's result is returned unchanged.
     */
    override operator fun invoke(p1: AnimatedContentScope, p2: DrawerPage, p3: Composer?, p4: Int): Any =
        drawerContent(kit,player,skin,work,content,onClose,codes,pageState,waitingState,codesState,claimState,p1,p2,p3,p4)
}
