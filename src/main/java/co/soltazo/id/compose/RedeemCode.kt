/*
 * Redeems the code held in codeState and reports the outcome only through the message, with no
 * account check or refresh.
 */
package co.soltazo.id.compose

import android.content.Context

import androidx.compose.runtime.MutableState

import co.soltazo.id.ClaimCodeResult

internal suspend fun redeemCode(ui: DrawerUi, ctx: Context, codeState: MutableState<String>) {
    // Any result other than ClaimCodeResult.Claimed shows the error text.
    ui.work.message = ctx.getString(
        if (ui.id.claimCode(codeState.value) is ClaimCodeResult.Claimed)
            R.string.lid_claimed else R.string.lid_error,
    )
}
