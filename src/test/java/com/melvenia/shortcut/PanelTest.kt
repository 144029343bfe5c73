/*
 * These tests compose the panel through Compose's desktop test rule and check whether its text is
 * on screen by searching the semantics tree. Key tests send AWT key events through the current
 * KeyboardFocusManager. A probe dispatcher added afterwards shows whether the panel consumed them.
 * The shared fields are set as tests run: panel() assigns state during composition, and
 * reassigning options recomposes the panel with new PanelOptions.
 */
package com.melvenia.shortcut

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import javax.swing.JPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class PanelTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * This is set only during composition, so it is read only after setContent.
     */
    private lateinit var state: VisibilityState
    private var options by mutableStateOf(PanelOptions())

    // Composes the panel as the example does, starting shown.
    private fun panel() = rule.setContent {
        // Without an argument the state starts visible, which startsAsGiven checks.
        state = rememberVisible()
        showPanel(state, options) { showContent(it) { BasicText("Panel") } }
    }

    // Dispatches a key and tells whether it was consumed before a dispatcher added after the panel's.
    private fun press(code: Int, id: Int = KeyEvent.KEY_PRESSED): Boolean {
        var passed = false
        // The probe returns false so dispatching goes on; it runs only if no earlier dispatcher
        // consumed the event.
        val probe = KeyEventDispatcher { passed = true; false }
        val manager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        manager.addKeyEventDispatcher(probe)
        manager.dispatchEvent(KeyEvent(JPanel(), id, 0, 0, code, KeyEvent.CHAR_UNDEFINED))
        // The probe is removed each time so that probes do not pile up across calls.
        manager.removeKeyEventDispatcher(probe)
        return !passed
    }

    /**
     * This uses onAllNodes so that a missing panel gives false instead of failing an assertion.
     */
    private fun shown(text: String = "Panel"): Boolean = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun reopen() {
        state.visible = true
        rule.waitForIdle()
        assertTrue(shown())
    }

    @Test
    fun startsAsGiven() {
        rule.setContent {
            showPanel(rememberVisible(false)) { showContent(it) { BasicText("Panel") } }
            showPanel(rememberVisible()) { showContent(it) { BasicText("Shown") } }
        }
        assertFalse(shown())
        assertTrue(shown("Shown"))
    }

    @Test
    fun showAndHide() {
        panel()
        assertTrue(shown())
        // With the clock frozen, the content is still there one frame after hiding and gone only
        // after 1000 ms, so hiding takes time.
        rule.mainClock.autoAdvance = false
        state.visible = false
        rule.mainClock.advanceTimeByFrame()
        assertTrue(shown())
        rule.mainClock.advanceTimeBy(1000)
        assertFalse(shown())
    }

    @Test
    fun closeOnKey() {
        panel()
        // Each round reopens first, because the previous key closed the panel.
        for (code in listOf(KeyEvent.VK_ESCAPE, KeyEvent.VK_ENTER)) {
            reopen()
            assertTrue(press(code))
            rule.waitForIdle()
            assertFalse(shown())
        }
        reopen()
        // Other keys and the release of Escape pass through, and the panel stays shown.
        assertFalse(press(KeyEvent.VK_A))
        assertFalse(press(KeyEvent.VK_ESCAPE, KeyEvent.KEY_RELEASED))
        rule.waitForIdle()
        assertTrue(shown())
        // With closeOnKey off, Escape is neither consumed nor closes the panel.
        options = PanelOptions(closeOnKey = false)
        rule.waitForIdle()
        assertFalse(press(KeyEvent.VK_ESCAPE))
        rule.waitForIdle()
        assertTrue(shown())
    }

    @Test
    fun closeOnClick() {
        panel()
        val text = rule.onNodeWithText("Panel")
        text.performTouchInput { click(center) }
        assertTrue(shown())
        options = PanelOptions(closeOnClick = false)
        // Offset(-20f, centerY) lies 20 px left of the text, outside it.
        text.performTouchInput { click(Offset(-20f, centerY)) }
        assertTrue(shown())
        options = PanelOptions()
        text.performTouchInput { click(Offset(-20f, centerY)) }
        rule.waitForIdle()
        assertFalse(shown())
    }

    @Test
    fun keyListener() {
        var listening by mutableStateOf(true)
        val keys = mutableListOf<Key>()
        // The listener returns false, so it records keys without consuming them.
        rule.setContent { if (listening) installKeyListener { keys += it.key; false } }
        press(KeyEvent.VK_A)
        assertEquals(listOf(Key.A), keys)
        // Leaving composition removes the listener, so the second press adds nothing.
        listening = false
        rule.waitForIdle()
        press(KeyEvent.VK_A)
        assertEquals(1, keys.size)
    }

    @Test
    fun saving() {
        // This registry accepts every value; keeping it in state lets the test swap it.
        var registry by mutableStateOf(SaveableStateRegistry(null) { true })
        var composed by mutableStateOf(true)
        rule.setContent {
            CompositionLocalProvider(LocalSaveableStateRegistry provides registry) {
                if (composed) state = rememberVisible()
            }
        }
        state.visible = false
        val saved = registry.performSave()
        composed = false
        rule.waitForIdle()
        // The new registry restores the saved map, so the recomposed state comes back hidden
        // instead of taking the default of visible.
        registry = SaveableStateRegistry(saved) { true }
        composed = true
        rule.waitForIdle()
        assertFalse(state.visible)
    }
}
