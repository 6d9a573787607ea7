/*
 * A read-only, wrapping text area that fills this VBox and serves as a log view, trimming the
 * oldest text once it exceeds 100,000 characters.
 */
package kr.co.talralix.pdfront

import javafx.application.Platform
import javafx.scene.control.TextArea
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

object PaneLog : VBox() {
    private val textArea = TextArea()
    private const val MAX_CHARS = 100_000

    init {
        textArea.isEditable = false
        textArea.isWrapText = true
        VBox.setVgrow(textArea, Priority.ALWAYS)
        children.add(textArea)
    }

    fun appendText(text: String) {
        // runLater lets any thread call this; appends run in call order on the FX thread.
        Platform.runLater {
            textArea.appendText(text)

            // FIFO 방식: 100,000자 제한
            if (textArea.length > MAX_CHARS) {
                // E.g. 100,250 characters after appending deletes the first 250.
                val remove = textArea.length - MAX_CHARS
                textArea.deleteText(0, remove)
            }

            // 자동 스크롤 유지
            textArea.positionCaret(textArea.length)
            // Caret at the end plus maximal scrollTop keeps the newest line visible.
            textArea.scrollTop = Double.MAX_VALUE
        }
    }
}
