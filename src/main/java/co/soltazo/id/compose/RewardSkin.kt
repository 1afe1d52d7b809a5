/*
 * Extends DrawerSkin with a composable medal list, told the codes flag and claimed id and given a
 * claim callback, plus a loading view.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.Composable
import co.soltazo.id.AchievementState

interface RewardSkin:DrawerSkin{
@Composable fun Medals(medals:List<AchievementState>,codes:Boolean,claimedId:String?,onClaim:(String)->Unit)
@Composable fun Loading()
}
