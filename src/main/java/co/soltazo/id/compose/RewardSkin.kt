/*
 * Extends DrawerSkin with a composable medal list, told whether claiming is enabled and the claim
 * button's label and given a claim callback, plus a loading view.
 */
package co.soltazo.id.compose

import androidx.compose.runtime.Composable
import co.soltazo.id.AchievementState

interface RewardSkin:DrawerSkin{
@Composable fun Medals(items:List<AchievementState>,enabled:Boolean,claimLabel:String,claim:(String)->Unit)
@Composable fun Loading()
}
