// The library's example: its first line shows the panel, its second tells the state.
package com.melvenia.shortcut.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.melvenia.shortcut.rememberVisible
import com.melvenia.shortcut.showContent
import com.melvenia.shortcut.showPanel

/**
 * Runs a Compose desktop application with one window whose close request ends the whole
 * application.
 */
public fun main(): Unit = application {
    Window(onCloseRequest = ::exitApplication, title = "Shortcut panel") {
        // The state starts hidden; the click handler below sets it to true, and the second text
        // reads it, so that text changes when the panel opens or closes.
        val state = rememberVisible(false)
        Column(Modifier.padding(16.dp)) {
            BasicText("Click here to show the panel", Modifier.clickable { state.visible = true })
            BasicText("visible = ${state.visible}")
        }
        // The lambda's argument is a content state that showPanel hands over; passing it on to
        // showContent ties the shown content to this panel.
        showPanel(state) { contentState ->
            showContent(contentState, Modifier.background(Color.LightGray).padding(24.dp)) {
                BasicText("Panel: Escape, Enter or a click beside this text closes it")
            }
        }
    }
}
