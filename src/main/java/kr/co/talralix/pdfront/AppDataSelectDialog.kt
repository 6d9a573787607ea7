/*
 * A modal picker that lists the configured target apps having at least one button. It returns the
 * chosen app on OK or on a double-click, and null on Cancel. The list is filled from
 * AppConfig.data once, when the dialog is built.
 */
package kr.co.talralix.pdfront

import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.ListCell
import javafx.scene.control.ListView

class AppDataSelectDialog : Dialog<TargetAppData>() {
    init {
        title = SharedData.msg.getString("appdata_select_dialog.title")
        headerText = SharedData.msg.getString("appdata_select_dialog.content")

        val listView = ListView<TargetAppData>()

        // Apps with an empty button list are never offered.
        AppConfig.data.targetApps.forEach {
            if (it.buttons.isNotEmpty()) listView.items.add(it)
        }

        listView.setCellFactory {
            object : ListCell<TargetAppData>() {
                override fun updateItem(item: TargetAppData?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Cells are reused, so an empty cell must clear its text or it would keep
                    // showing an old entry.
                    if (empty || item == null) {
                        text = null
                    } else {
                        text = "[${item.className}] ${item.exePath} (${item.iconHash})"
                        // Each button adds an indented line, so an app with two buttons fills
                        // three lines.
                        item.buttons.forEach { button ->
                            text += "\n  - ${button.name} (${Helper.hotkeyToString(button.hotkey)})"
                        }
                    }
                }
            }
        }

        dialogPane.content = listView

        // 버튼 추가
        dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)

        setResultConverter {
            // Gives null on Cancel, and also on OK when no row is selected.
            if (it == ButtonType.OK) {
                listView.selectionModel.selectedItem
            } else null
        }

        listView.setOnMouseClicked { event ->
            if (event.clickCount == 2) {
                // A double-click sets result directly and closes the dialog without going through
                // the converter.
                this.result = listView.selectionModel.selectedItem
                this.close()
            }
        }
    }
}
