/*
 * Shows a player drawer as a full-window dialog over the app's own content, opened from anywhere
 * through a composition local that only records which page was asked for. Once a page is requested
 * and the kit exists, the host builds its drawer state, slides the panel in from the start edge,
 * and shows either a loading or retry view, a pending confirmation, or the animated page content.
 * Closing runs the exit animation first and only then clears the request, which removes the dialog
 * and all of its remembered state. One DrawerWork instance holds the busy flag, the pending
 * confirmation and the last message, and every page shares it. A busy flag also gates back, close
 * and every button.
 */
package co.soltazo.id.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.Player

/** Opens a drawer [page] inside the nearest [PlayerDrawerHost]. No provider = no-op. */
public val LocalOpenPlayerDrawer: ProvidableCompositionLocal<(DrawerPage) -> Unit> =
    staticCompositionLocalOf { {} }

/**
 * Mount once near your app root, wrapping your real content (the host overlays it). Any
 * descendant then opens a player [DrawerPage] via `LocalOpenPlayerDrawer.current(page)`.
 * While [kit] is `null` the content is shown and an open request waits until the kit is ready.
 *
 * [cloud] renders the cloud page's cell and reports whether it is busy; [invitations] runs
 * after the drawer has closed from the Friends page.
 */
@Composable
public fun PlayerDrawerHost(
    kit: SoltazoIdKit?,
    skin: DrawerSkin,
    reduceMotion: Boolean,
    invitations: (() -> Unit)? = null,
    cloud: (@Composable (Player, (Boolean) -> Unit) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Page (null = closed) lives outside the kit gate: an open request can arrive before the
    // kit exists, gets remembered, and opens the moment kit resolves.
    val requested = remember { mutableStateOf<DrawerPage?>(null) }
    // The provided lambda only writes the request, so it is cheap to call from any descendant, and
    // calling it again while the drawer is open changes nothing on screen, because the page below
    // is remembered from the first request.
    CompositionLocalProvider(
        LocalOpenPlayerDrawer provides { page -> requested.value = page },
        content = content,
    )
    // Returning here takes everything below out of composition, so the page, closing flag, slide
    // position and DrawerWork are all forgotten and the next open starts fresh.
    val initial = requested.value ?: return
    val drawerKit = kit ?: return
    val id = drawerKit.id
    // collectAsState with no initial value is the StateFlow overload, so a player, or null, is
    // available on the first frame.
    val player by id.player.collectAsState()
    val scope = rememberCoroutineScope()
    // Seeded from the request only once; later writes to requested do not switch the page while
    // the drawer stays open.
    val page = remember { mutableStateOf(initial) }
    // Set only by close(); reset happens implicitly when clearing the request drops this state.
    val closing = remember { mutableStateOf(false) }
    val cloudBusy = remember { mutableStateOf(false) }
    val generic = stringResource(R.string.lid_error)
    // Created once per opening with the composition's scope and the localized error text, and
    // shared by every page through DrawerUi.
    val work = remember { DrawerWork(scope, generic) }
    // Incrementing this restarts the player-load effect below, which is keyed on it.
    val retry = remember { mutableIntStateOf(0) }
    // Set when Invitations is chosen: after the close animation the host's [invitations] runs.
    val invitationsRequested = remember { mutableStateOf(false) }
    // Either DrawerWork running or the cloud cell reporting work blocks navigation, dismissal and
    // all buttons.
    val busy = work.busy || cloudBusy.value
    // Switching players drops the old player's pending confirm and the cloud busy lock.
    val uid = player?.uid
    // Also runs on the first composition, and a null uid counts as a key, so going from no player
    // to a player clears these too.
    LaunchedEffect(uid) {
        work.confirm = null
        cloudBusy.value = false
    }
    // 0 = offscreen, 1 = slid in. Entrance animates to 1; exit animates to 0 and then closes.
    // With reduced motion the drawer starts in place and every change snaps.
    val slide = remember { Animatable(if (reduceMotion) 1f else 0f) }
    // The first launch, with closing false, plays the entrance from 0 to 1; flipping closing to
    // true cancels it and plays the exit from wherever the slide currently is.
    LaunchedEffect(closing.value) {
        slide.animateTo(
            if (closing.value) 0f else 1f,
            animationSpec = if (reduceMotion) snap() else {
                // 245ms enter, 175ms exit.
                if (closing.value) tween(175) else tween(245)
            },
        )
        // Reached only after animateTo finishes, so the dialog disappears after the panel has left
        // the screen.
        if (closing.value) {
            requested.value = null
            // The request is cleared before the callback runs, so the callback can open a new page
            // without it being wiped.
            if (invitationsRequested.value) invitations?.invoke()
        }
    }
    // Ignored while busy, so a running operation cannot be abandoned by dismissing.
    fun close() {
        if (!busy) closing.value = true
    }
    // Steps back one level at a time in priority order: a pending confirmation is dropped first,
    // then the profile page closes the drawer, and any sub-page returns to the profile with its
    // message cleared.
    fun back() {
        if (!busy && !closing.value) when {
            work.confirm != null -> work.confirm = null
            page.value == DrawerPage.PROFILE -> close()
            else -> {
                page.value = DrawerPage.PROFILE
                work.message = null
            }
        }
    }
    // The drawer slides in from the start edge, mirrored for RTL. Applied in graphicsLayer so
    // the slide doesn't re-measure the drawer's layouts every frame.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // System back and outside dismissal go through back(), not close(), so they unwind one level.
    // The platform width and window insets are turned off so the panel can cover the full height,
    // with safeDrawingPadding applied on the panel instead.
    Dialog(
        onDismissRequest = ::back,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Scrim dismisses (disabled while busy); the drawer panel eats its stray taps.
        val scrim = remember { MutableInteractionSource() }
        // imePadding shrinks the whole overlay above the keyboard, so the scrollable pages stay
        // reachable.
        Box(Modifier.fillMaxSize().imePadding()) {
            // The scrim is drawn with no indication, so tapping it gives no ripple.
            Box(Modifier.matchParentSize().clickable(scrim, null, onClick = ::close))
            // The panel takes 86% of the width, capped at 480dp. At slide 0 it is shifted by a
            // full width: with a width of 400px and slide 0.5, translationX is -200px in LTR and
            // +200px in RTL.
            Column(
                Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth(0.86f)
                    .fillMaxHeight()
                    .graphicsLayer { translationX = (slide.value - 1f) * size.width * (if (rtl) -1f else 1f) }
                    .pointerInput(Unit) {
                        // Only the first event of each gesture, normally the press, is consumed;
                        // awaitEachGesture then waits until every pointer is up before starting
                        // again.
                        awaitEachGesture {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                    .background(skin.paper)
                    .safeDrawingPadding()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // Makes the skin's ink the default colour for text and icons inside the panel.
                CompositionLocalProvider(LocalContentColor provides skin.ink) {
                    // A local copy lets the null check below smart-cast the player.
                    val active = player
                    val sheetTitle = when (page.value) {
                        // The profile uses a fixed literal title; every other page reads its title
                        // resource from DrawerPage.
                        DrawerPage.PROFILE -> "Corvana Pass"
                        else -> stringResource(page.value.title)
                    }
                    // paneTitle announces the drawer page on every page change.
                    Row(
                        Modifier.fillMaxWidth().semantics { paneTitle = sheetTitle },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // There is no back corner on the profile page, because back() there would
                        // simply close the drawer.
                        if (page.value != DrawerPage.PROFILE) {
                            skin.Corner(false, stringResource(R.string.lid_back), ::back)
                        }
                        Text(
                            sheetTitle,
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                            style = if (page.value == DrawerPage.PROFILE) {
                                MaterialTheme.typography.headlineMedium
                            } else MaterialTheme.typography.titleLarge,
                        )
                        // Always shown, but close() does nothing while busy.
                        skin.Corner(true, stringResource(R.string.lid_close), ::close)
                    }
                    if (active == null) {
                        // Remembered inside the null branch, so it starts true again whenever the
                        // player becomes null.
                        val loading = remember { mutableStateOf(true) }
                        LaunchedEffect(retry.intValue) {
                            // Reset before each attempt so that a retry shows loading again
                            // instead of the retry button.
                            loading.value = true
                            // Awaits the kit's idTask for up to 12 seconds and lowers loading
                            // either way; a player that arrives replaces this branch, otherwise
                            // retry is offered.
                            waitForSoltazoId(loading, id)
                        }
                        if (loading.value) {
                            // Only the loading state shows the reward mark; otherwise a retry
                            // action is offered.
                            skin.LoadingState()
                        } else {
                            // Pressing retry bumps the counter and restarts the effect above.
                            skin.Button(
                                stringResource(R.string.lid_retry),
                                Mark.CONFIRM,
                                enabled = !busy,
                            ) { retry.intValue++ }
                        }
                    } else {
                        // keyed on uid: an account switch resets the page state below
                        key(active.uid) {
                            // Read on each recomposition; cancel, confirm, back or a uid change
                            // clears it and brings the page content back.
                            val confirming = work.confirm
                            // A pending confirmation replaces the page content entirely, so no
                            // page can act until it is answered.
                            if (confirming != null) Column(
                                Modifier
                                    .weight(1f)
                                    .verticalScroll(rememberScrollState())
                                    .padding(top = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Text(
                                    confirming.body,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                skin.Button(
                                    stringResource(R.string.lid_cancel),
                                    Mark.CANCEL,
                                    enabled = !busy,
                                ) { work.confirm = null }
                                skin.Button(
                                    confirming.label,
                                    Mark.CONFIRM,
                                    enabled = !busy,
                                ) {
                                    // Cleared before the operation starts, so the page returns
                                    // while the operation runs and the busy mark at the bottom
                                    // shows progress.
                                    work.confirm = null
                                    work.run { confirming.operation() }
                                }
                            } else AnimatedContent(
                                targetState = page.value,
                                modifier = Modifier.weight(1f),
                                // forward → enters from the end; back → mirrored, and RTL flips both
                                transitionSpec = {
                                    val forward = (targetState != DrawerPage.PROFILE) xor rtl
                                    if (reduceMotion) EnterTransition.None togetherWith
                                        ExitTransition.None else {
                                        // 190/85ms sub-page push; 1/5-width drift
                                        val distance = if (forward) 1 else -1
                                        (slideInHorizontally(tween(190)) { distance * it / 5 } +
                                            fadeIn(tween(180))) togetherWith fadeOut(tween(85))
                                    }
                                },
                                label = "player pages",
                            ) { current ->
                                Column(
                                    Modifier
                                        .fillMaxSize()
                                        .verticalScroll(rememberScrollState())
                                        .padding(vertical = 12.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // Each page gets the same kit, player, skin and shared
                                    // DrawerWork, so a message or confirmation set by one page
                                    // belongs to the host.
                                    val ui = DrawerUi(drawerKit, active, skin, work)
                                    when (current) {
                                        // Profile is told whether a cloud renderer exists.
                                        // Navigating clears the last message so it does not carry
                                        // over to the new page.
                                        DrawerPage.PROFILE -> ui.Profile(cloud != null) { target ->
                                            page.value = target
                                            work.message = null
                                        }
                                        DrawerPage.ACCOUNT -> ui.Account()
                                        DrawerPage.REWARDS -> ui.Rewards()
                                        DrawerPage.GAMES -> ui.Games()
                                        // Null when the host has no callback; otherwise the
                                        // handler flags the request and closes, so the host's
                                        // callback runs only after the exit animation.
                                        DrawerPage.FRIENDS -> ui.Friends(invitations?.let {
                                            { invitationsRequested.value = true; close() }
                                        })
                                        DrawerPage.CLOUD -> {
                                            // The cell receives the active player and a setter for
                                            // cloudBusy; while it reports true the drawer cannot
                                            // be closed or navigated. The uid effect resets the
                                            // flag.
                                            cloud?.invoke(active) { cloudBusy.value = it }
                                            // Guest players also get a shortcut to the Account
                                            // page, still gated by busy.
                                            if (active.isGuest) skin.Button(
                                                stringResource(R.string.lid_account),
                                                Mark.ACCOUNT,
                                                enabled = !busy,
                                            ) { page.value = DrawerPage.ACCOUNT }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Busy mark while work runs, otherwise its latest message.
                    if (work.busy) skin.LoadingState() else work.message?.let {
                        // A polite live region announces each new message without interrupting
                        // other speech.
                        Text(
                            it,
                            modifier = Modifier
                                .semantics { liveRegion = LiveRegionMode.Polite }
                                .padding(8.dp),
                            color = skin.accent,
                        )
                    }
                }
            }
        }
    }
}

// Reward skins show their loading mark; other skins a localized busy label.
@Composable
internal fun DrawerSkin.LoadingState() {
    // Checks the concrete skin type at runtime; any other DrawerSkin falls back to plain text.
    if (this is RewardSkin) Loading() else Text(stringResource(R.string.lid_busy))
}
