/*
 * Holds the same captured fields as PlayerDrawerLambda5 but forwards them, with each call's
 * composer and int, to drawerFooter and returns its result.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.Composer
import co.soltazo.id.SoltazoIdKit

internal class PlayerDrawerLambda6(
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
        drawerFooter(kit,skin,codes,onClose,content,section,from,to,p1,p2)
}
