/*
 * Registers a global AWT key dispatcher for as long as the calling composable stays in
 * composition, and hands each key press to onKey as a KeyInput. installKeyListener ties
 * registerDispatcher to a DisposableEffect, whose dispose removes that same dispatcher from the
 * same focus manager.
 */
package com.melvenia.shortcut

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.input.key.Key
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

@Composable
public fun installKeyListener(onKey: (KeyInput) -> Boolean) {
    DisposableEffect(Unit) { registerDispatcher(onKey) }
}

private fun handleKeyEvent(onKey: (KeyInput) -> Boolean, event: KeyEvent): Boolean {
    if (event.id != KeyEvent.KEY_PRESSED) {
        return false
    }
    // onKey's result becomes the dispatcher's result, where true consumes the event; the event's
    // own key location is dropped in favour of the standard one.
    return onKey(KeyInput(Key(event.keyCode, KeyEvent.KEY_LOCATION_STANDARD)))
}

private fun registerDispatcher(onKey: (KeyInput) -> Boolean): DisposableEffectResult {
    val dispatcher = KeyEventDispatcher { event -> handleKeyEvent(onKey, event) }
    val manager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    manager.addKeyEventDispatcher(dispatcher)

    return object : DisposableEffectResult {
        override fun dispose() {
            manager.removeKeyEventDispatcher(dispatcher)
        }
    }
}

/** A pressed key, as installKeyListener hands it to onKey. */
public class KeyInput(public val key: Key)
