// Stand-in: no served Compose has the c() that VisibilityPanel.kt imports; it marks the node as a dialog.
package androidx.compose.ui.semantics

public fun SemanticsPropertyReceiver.c() {
    dialog()
}
