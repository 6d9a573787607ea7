/*
 * Shared UI helpers that turn a Hotkey into readable text and show a modal error alert whose title
 * comes from the shared message bundle.
 */
package kr.co.talralix.pdfront

import javafx.scene.control.Alert
import javafx.scene.control.ButtonType

object Helper {
    fun hotkeyToString(h: Hotkey): String {
        val parts = mutableListOf<String>()
        if (h.ctrl) parts.add("Ctrl")
        if (h.shift) parts.add("Shift")
        if (h.alt) parts.add("Alt")
        if (h.meta) parts.add("Meta")
        // The key name always comes last, so Ctrl and Shift with A gives Ctrl+Shift+A.
        parts.add(h.code.name)
        return parts.joinToString("+")
    }

    fun showErrorDialog(message: String) {
        Alert(Alert.AlertType.NONE).also {
            it.title = SharedData.msg.getString("app.error")
            it.contentText = message
            // AlertType.NONE has no buttons, so OK is added to let the user close it.
            it.buttonTypes.add(ButtonType.OK)
        }.showAndWait()
    }
}
