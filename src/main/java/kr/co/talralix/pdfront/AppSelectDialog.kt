/*
 * Shows a dialog listing the given windows so the user can pick one. OK returns the selected
 * window, any other button returns null, and a double-click sets the result to the current
 * selection and closes at once.
 */
package kr.co.talralix.pdfront

import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.ListCell
import javafx.scene.control.ListView

import kr.co.talralix.pdfront.nativeinterface.AppWindow

class AppSelectDialog(apps: Array<AppWindow>) : Dialog<AppWindow>() {
    init {
        title = SharedData.msg.getString("app_select_dialog.title")
        headerText = SharedData.msg.getString("app_select_dialog.content")

        val listView = ListView<AppWindow>()
        listView.items.addAll(*apps)
        listView.setCellFactory {
            object : ListCell<AppWindow>() {
                override fun updateItem(item: AppWindow?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Empty or null cells clear their text so reused cells show no stale window.
                    this.text = if (empty || item == null) {
                        null
                    } else {
                        // For example a handle of 4660 shows as 000000004660.
                        val windowHandleStr =
                            "%012d".format(item.windowHandle) // 10진수 형태로 12자리까지 0으로 채웁니다.
                        "[$windowHandleStr] ${item.wmClassName} (${item.execPath})"
                    }
                }
            }
        }
        dialogPane.content = listView
        dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)

        this.setResultConverter { buttonType ->
            when (buttonType) {
                ButtonType.OK -> listView.selectionModel.selectedItem
                else -> null
            }
        }

        // Closes even when nothing is selected, in which case the result is null.
        listView.setOnMouseClicked { event ->
            if (event.clickCount == 2) {
                result = listView.selectionModel.selectedItem
                close()
            }
        }
    }
}
