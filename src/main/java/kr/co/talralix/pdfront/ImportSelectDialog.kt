/*
 * Modal picker that lists exported app entries and returns the chosen one, or null on cancel. Each
 * row shows the class name, then one indented line per button with its hotkey text. Pressing OK or
 * double-clicking a row returns the current selection.
 */
package kr.co.talralix.pdfront

import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.ListCell
import javafx.scene.control.ListView

class ImportSelectDialog(apps: Array<ExportAppData>) : Dialog<ExportAppData>() {
    init {
        title = SharedData.msg.getString("pane.left.select_import_app_dialog.title")
        headerText = SharedData.msg.getString("pane.left.select_import_app_dialog.content")

        val listView = ListView<ExportAppData>()
        listView.items.addAll(*apps)
        listView.setCellFactory {
            object : ListCell<ExportAppData>() {
                override fun updateItem(item: ExportAppData?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Empty and reused cells must clear their text, otherwise scrolled or removed
                    // rows would still show old entries.
                    text = if (!empty && item != null) {
                        buildString {
                            append("[${item.className}]")
                            item.buttons.forEach {
                                append("\n")
                                append("  - ${it.name} (${Helper.hotkeyToString(it.hotkey)})")
                            }
                        }
                    } else {
                        null
                    }
                }
            }
        }

        dialogPane.content = listView
        dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)

        setResultConverter { buttonType ->
            if (buttonType == ButtonType.OK) {
                // OK with nothing selected also returns null.
                listView.selectionModel.selectedItem
            } else {
                null
            }
        }

        listView.setOnMouseClicked { event ->
            if (event.clickCount == 2) {
                // Setting result directly skips the result converter, so the double-clicked
                // selection is returned.
                result = listView.selectionModel.selectedItem
                close()
            }
        }
    }
}
