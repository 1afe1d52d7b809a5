/*
 * Binds the header inputs, including a section composable and the from and to ints, into a
 * composer-and-int callable that calls drawerHeader with them and returns its result.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.Composer
import co.soltazo.id.SoltazoIdKit

internal class PlayerDrawerLambda5(
    private val kit: SoltazoIdKit,
    private val skin: DrawerSkin,
    private val codes: Boolean,
    private val onClose: () -> Unit,
    private val content: PlayerContent?,
    private val section: Function2<Composer?, Int, Any>,
    private val from: Int,
    private val to: Int
) : Function2<Composer?, Int, Any> {
    override operator fun invoke(p1: Composer?, p2: Int): Any =
        drawerHeader(kit,skin,codes,onClose,content,section,from,to,p1,p2)
}
