/*
 * Packs sixteen values into one composer-and-int callable for drawerAnimated: visibility,
 * expansion and animate flags, an Animatable offset, the page, waiting, dialog and flag states, a
 * read-only achievement state, a counter, the kit and the close callback. Each call passes them in
 * constructor order to drawerAnimated, followed by its own two arguments.
 */
package co.soltazo.id.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import co.soltazo.id.SoltazoId
import co.soltazo.id.SoltazoIdKit

internal class PlayerDrawerLambda7(
    private val visible: Boolean,
    private val offset: Animatable<Float?, AnimationVector1D>,
    private val expanded: Boolean,
    private val skin: DrawerSkin,
    private val pageState: MutableState<DrawerPage>,
    private val id: SoltazoId,
    private val work: DrawerWork,
    private val animate: Boolean,
    private val waitingState: MutableState<Boolean>,
    private val state: androidx.compose.runtime.State<co.soltazo.id.AchievementState?>,
    private val counter: MutableIntState,
    private val kit: SoltazoIdKit,
    private val content: PlayerContent?,
    private val onClose: () -> Unit,
    private val dialogState: MutableState<Prize?>,
    private val flagState: MutableState<Boolean?>
) : Function2<Composer?, Int, Any> {
    /**
     * Page, waiting, dialog, flag and counter are mutable holders drawerAnimated can write, while
     * state is only a read-only State.
     */
    override operator fun invoke(p1: Composer?, p2: Int): Any =
        drawerAnimated(visible,offset,expanded,skin,pageState,id,work,animate,waitingState,state,counter,kit,content,onClose,dialogState,flagState,p1,p2)
}
