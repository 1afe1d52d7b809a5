/*
 * Draws a paper-like skin for profile, friend and reward screens: a profile card with a segmented
 * level bar, buttons, corner controls, a text field, friend rows, a loading indicator and an
 * achievement list. The palette is chosen once from the night flag when the object is built, and
 * every surface shares the same one-corner cut shape. Every clickable control goes through the
 * private Press, which calls tap before the caller's action, so each activation runs tap exactly
 * once.
 */
package com.fenvotra.workshop.ads

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.soltazo.id.AchievementState
import co.soltazo.id.FriendSummary
import co.soltazo.id.Player
import co.soltazo.id.compose.FriendRowSkin
import co.soltazo.id.compose.Mark
import co.soltazo.id.compose.RewardSkin

class Paper(
    night: Boolean,
    val tap: () -> Unit,
) : FriendRowSkin, RewardSkin {
    /**
     * The night flag is not stored, so switching themes needs a new Paper instance.
     */
    override val paper = Color(if (night) 0xFF15242D else 0xFFF4EFE3)
    override val ink = Color(if (night) 0xFFF4EFE3 else 0xFF202B33)
    override val accent = Color(if (night) 0xFFAAB9FF else 0xFF3046C8)
    /**
     * The fill behind cards and button faces, kept private so only this skin uses it.
     */
    private val raised = Color(if (night) 0xFF20323C else 0xFFFFFCF4)
    /**
     * Only the top-end corner is cut; backgrounds, borders and the text field all reuse this one
     * shape.
     */
    private val cut = CutCornerShape(topEnd = 10.dp)

    @Composable override fun Portrait(
        player: Player,
        level: String,
        xp: String,
        progress: Float,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(raised, cut)
                .border(1.dp, ink, cut)
                .padding(16.dp),
        ) {
            // A blank display name falls back to the tag.
            Text(
                player.displayName.ifBlank { player.tag },
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
            )
            Text("#${player.tag}   /   $level   ·   $xp", color = accent)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // Segment i is lit when i < 12 * progress, which rounds partial progress up. For
                // example, 0.5 gives 6.0 and lights segments 0–5 (six), and 0.26 gives 3.12 and
                // lights four. A value of 0 or less lights none, and 1 or more lights all twelve.
                repeat(12) {
                    Box(
                        Modifier
                            .weight(1f)
                            .height(7.dp)
                            .background(
                                if (it < 12 * progress) accent else ink.copy(alpha = .15f),
                            ),
                    )
                }
            }
        }
    }

    /**
     * Wide presses fill the row, while narrow ones are a 48 dp square-ish target. Description
     * defaults to the visible text for screen readers.
     */
    @Composable private fun Press(
        text: String,
        enabled: Boolean,
        action: () -> Unit,
        wide: Boolean = true,
        description: String = text,
    ) {
        // The interaction source is remembered so the pressed state survives recomposition and is
        // shared with clickable below.
        val interaction = remember { MutableInteractionSource() }
        val down by interaction.collectIsPressedAsState()
        // Two layers are drawn: an ink block, then the face inset 3 dp from the bottom. This
        // leaves an ink strip under the face that vanishes while pressed.
        Box(
            (if (wide) Modifier.fillMaxWidth() else Modifier.width(48.dp))
                .heightIn(min = 48.dp)
                .background(ink, cut)
                // The bottom edge gives the press a felt push into the sheet.
                .padding(bottom = if (down) 0.dp else 3.dp)
                .background(if (down) accent else raised, cut)
                .border(1.dp, ink, cut)
                .semantics { contentDescription = description }
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                ) {
                    // Tap runs before the caller's action, even if that action changes or removes
                    // this control.
                    tap()
                    action()
                }
                .padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text,
                color = if (down) paper else ink.copy(if (enabled) 1f else .55f),
                fontWeight = FontWeight.Bold,
            )
        }
    }

    @Composable override fun Button(
        label: String,
        mark: Mark,
        enabled: Boolean,
        onClick: () -> Unit,
    ) = Press(label, enabled, onClick)

    /**
     * Corner controls are always enabled and narrow; the visible glyph is × to close or ‹
     * otherwise, and label becomes the spoken description.
     */
    @Composable override fun Corner(
        close: Boolean,
        label: String,
        onClick: () -> Unit,
    ) = Press(if (close) "×" else "‹", true, onClick, false, label)

    /**
     * Value and change are passed positionally as the field's value and its value-change callback.
     */
    @Composable override fun Input(
        value: String,
        label: String,
        change: (String) -> Unit,
    ) = OutlinedTextField(
        value,
        change,
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = cut,
    )

    @Composable override fun FriendRow(
        friend: FriendSummary,
        removeLabel: String,
        enabled: Boolean,
        requestRemoval: () -> Unit,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(Modifier.weight(1f)) {
                Text(friend.displayName.ifBlank { friend.tag }, fontWeight = FontWeight.Bold)
                Text("#${friend.tag}   ·   ${friend.soltazoXp} XP", color = accent)
            }
            // The remove press shows only ×, so removeLabel supplies its accessible name.
            Press("×", enabled, requestRemoval, wide = false, description = removeLabel)
        }
    }

    @Composable override fun Loading() {
        Text(
            "•  •  •",
            Modifier.semantics {
                // Indeterminate range info lets accessibility services treat the dots as an
                // ongoing progress indicator.
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            },
            color = accent,
        )
    }

    @Composable override fun Medals(
        items: List<AchievementState>,
        enabled: Boolean,
        claimLabel: String,
        claim: (String) -> Unit,
    ) {
        // Counts unlocked items, so 2 unlocked of 3 shows "2 / 3", and an empty list shows "0 / 0"
        // with no rows.
        val count = items.count { it.unlockedAt != null }
        Text("$count / ${items.size}", color = accent)
        items.forEach { item ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(raised, cut)
                    .padding(12.dp),
            ) {
                // Claimed items get a check-mark prefix, and unlocked ones are tinted with the
                // accent colour.
                Text(
                    "${if (item.claimedAt != null) "✓  " else ""}${item.title}  ·  ${item.xp} XP",
                    color = if (item.unlockedAt != null) accent else ink,
                    fontWeight = FontWeight.Bold,
                )
                item.description?.let { Text(it) }
                // A claim button appears only for items that are unlocked but not yet claimed, and
                // it passes the item's id to claim.
                if (item.unlockedAt != null && item.claimedAt == null)
                    Press(claimLabel, enabled, { claim(item.id) })
            }
        }
    }
}
