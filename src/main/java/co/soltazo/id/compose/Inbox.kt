/*
 * Holds the prizes, a codes flag and the medal states shown together.
 */
package co.soltazo.id.compose

import co.soltazo.id.AchievementState

data class Inbox(val prizes:List<Prize>,val codes:Boolean,val medals:List<AchievementState>)
