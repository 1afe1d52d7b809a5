package co.soltazo.id.compose

import androidx.compose.runtime.Composable
import co.soltazo.id.FriendSummary

/** Skin that also draws the friends section's list rows. */
public interface FriendRowSkin : DrawerSkin {
    /** One friend row with its status line and tap action. */
    @Composable
    public fun FriendRow(friend: FriendSummary, status: String, enabled: Boolean, onClick: () -> Unit)
}
