/*
 * Shows content in a popup whose visibility is kept in a saveable VisibilityState and animated
 * through the MutableTransitionState held by ContentState. rememberVisible creates or restores
 * that state. showPanel keeps the popup composed while the panel is shown or animating, and can
 * close it on Escape, Enter or a tap. It passes a ContentState to content, which can hand it to
 * showContent, whose AnimatedVisibility drives that same transition state.
 */
package com.melvenia.shortcut

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.Popup

/**
 * Only the visible flag is saved, under the key "visible"; restore expects that key to hold a
 * Boolean.
 */
private val saver: Saver<VisibilityState, Any> = mapSaver(
    save = { state -> saveState(this, state) },
    restore = { map -> restoreState(map) },
)

@Composable
public fun rememberVisible(visible: Boolean = true): VisibilityState {
    return rememberSaveable(saver = saver) {
        createState(visible)
    }
}

@Composable
public fun showPanel(
    state: VisibilityState,
    options: PanelOptions = PanelOptions(),
    content: @Composable (ContentState) -> Unit,
) {
    val contentState = remember { ContentState(state) }
    // Reassigned on every recomposition, so the animation target always follows state.visible.
    contentState.transitionState.targetState = state.visible

    // Once the exit animation has finished, the saved state follows the hidden panel.
    LaunchedEffect(contentState.transitionState.currentState) {
        // Keyed on currentState, so this check runs again each time the transition settles on a
        // new value.
        if (contentState.transitionState.isIdle && !contentState.transitionState.currentState) {
            contentState.visibilityState.visible = false
        }
    }

    // Stays composed while shown, about to be shown, or still animating.
    if (contentState.transitionState.currentState ||
        contentState.transitionState.targetState ||
        !contentState.transitionState.isIdle
    ) {
        PanelHost {
            if (options.closeOnKey) {
                // The listener lives inside the popup, so it is removed once the panel leaves
                // composition. Returning true consumes Escape and Enter, while every other key
                // passes on.
                installKeyListener { input ->
                    if (input.key == Key.Escape || input.key == Key.Enter) {
                        contentState.visibilityState.visible = false
                        true
                    } else {
                        false
                    }
                }
            }
            val boxModifier = Modifier.fillMaxWidth().let { base ->
                if (options.closeOnClick) {
                    // A tap anywhere in the full-width box hides the panel.
                    base.pointerInput(Unit) {
                        detectTapGestures(onTap = { contentState.visibilityState.visible = false })
                    }
                } else {
                    base
                }
            }
            Box(modifier = boxModifier, contentAlignment = Alignment.Center) {
                content(contentState)
            }
        }
    }
}

@Composable
public fun showContent(
    state: ContentState,
    modifier: Modifier = Modifier,
    enter: EnterTransition = defaultEnterTransition(),
    exit: ExitTransition = defaultExitTransition(),
    content: @Composable () -> Unit,
) {
    AnimatedVisibility(visibleState = state.transitionState, enter = enter, exit = exit) {
        Box(
            modifier = modifier
                .semantics { dialog() }
                .pointerInput(Unit) { detectTapGestures { } },
        ) {
            content()
        }
    }
}

private fun saveState(scope: SaverScope, state: VisibilityState): Map<String, Any?> {
    return mapOf("visible" to state.visible)
}

private fun restoreState(map: Map<String, Any?>): VisibilityState {
    // The non-null assertion throws if the map lacks the "visible" key.
    return VisibilityState(map["visible"]!! as Boolean)
}

private fun createState(visible: Boolean): VisibilityState {
    return VisibilityState(visible)
}

/** The panel's saved visibility; setting [visible] recomposes showPanel. */
public class VisibilityState(visible: Boolean) {
    /**
     * Held in Compose state, so composables that read it recompose when it changes.
     */
    public var visible: Boolean by mutableStateOf(visible)
}

public class PanelOptions(
    public val closeOnKey: Boolean = true,
    public val closeOnClick: Boolean = true,
)

public class ContentState(public val visibilityState: VisibilityState) {
    // Starts hidden, so the panel animates in when first shown.
    public val transitionState: MutableTransitionState<Boolean> = MutableTransitionState(false)
}

// A popup lays the panel over the window's content, across its whole width.
@Composable
private fun PanelHost(content: @Composable () -> Unit) {
    Popup(content = content)
}

private fun defaultEnterTransition(): EnterTransition = fadeIn()

private fun defaultExitTransition(): ExitTransition = fadeOut()
