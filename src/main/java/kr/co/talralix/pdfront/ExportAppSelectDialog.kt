/*
 * Dialog that lets the user pick target apps for export. At construction it fills a multi-select
 * ListView from the configured target apps, leaving out any app with no buttons. Each cell shows
 * an app as several lines of text. A mouse-press filter on each cell turns a plain click into a
 * select/deselect toggle, so several apps can be picked without modifier keys. On OK the result
 * converter returns a list of the selected apps, and on any other button it returns null.
 */
package kr.co.talralix.pdfront

import javafx.event.EventHandler
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.input.MouseEvent
import javafx.util.Callback

/**
 * 내보내기할 프로그램 선택창.
 */
class ExportAppSelectDialog : Dialog<List<TargetAppData>?>() {
    private val selectedApps = mutableSetOf<TargetAppData>()
    
    init {
        title = SharedData.msg.getString("export_app_select_dialog.title")
        headerText = SharedData.msg.getString("export_app_select_dialog.content")
        
        val listView = ListView<TargetAppData>()
        
        for (appData in AppConfig.data.targetApps) {
            // 버튼이 비어있는 데이터는 목록에 넣지 않음.
            if (appData.buttons.isNotEmpty()) {
                listView.items.add(appData)
            }
        }
        
        listView.selectionModel.selectionMode = SelectionMode.MULTIPLE
        // Each cell is given the list view so that its press handler can change the list's
        // selection directly.
        listView.cellFactory = Callback {
            AppCell(listView)
        }
        
        dialogPane.content = listView
        dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
        
        resultConverter = Callback {
            if (it == ButtonType.OK) {
                // toList copies the live selection, so later changes to the selection do not alter
                // the returned result.
                listView.selectionModel.selectedItems.toList()
            }
            else {
                null
            }
        }
    }
    
    /**
     * 각 셀을 출력.
     */
    private class AppCell(listView: ListView<TargetAppData>) : ListCell<TargetAppData>() {
        init {
            // 클릭만으로 셀이 선택/해제되는 기능을 추가함.
            addEventFilter(MouseEvent.MOUSE_PRESSED, AppCellPressHandler(listView, this))
        }
        
        override fun updateItem(item: TargetAppData?, empty: Boolean) {
            super.updateItem(item, empty)
            
            text = if (!empty && item != null) {
                buildString {
                    // The first line holds the class name, path and icon hash. Each button then
                    // adds an indented line with its name and its formatted hotkey.
                    append("[${item.className}] ${item.exePath} (${item.iconHash})")
                    for (buttonData in item.buttons) {
                        append("\n  - ${buttonData.name} (${Helper.hotkeyToString(buttonData.hotkey)})")
                    }
                }
            }
            else {
                // Clearing the text for empty or null items stops a reused cell from still showing
                // an earlier app.
                null
            }
        }
    }
    
    /**
     * 마우스로 셀을 선택/해제 시켜주는 핸들러.
     */
    private class AppCellPressHandler(
        private val listView: ListView<TargetAppData>,
        private val cell: AppCell
    ) : EventHandler<MouseEvent> {
        override fun handle(event: MouseEvent) {
            // 포커스를 이 ListView로 전환.
            listView.requestFocus()
            
            // A press on an empty cell only moves focus to the list and leaves the selection
            // unchanged.
            if (!cell.isEmpty) {
                val index: Int = cell.index
                if (listView.selectionModel.isSelected(index)) {
                    listView.selectionModel.clearSelection(index)
                }
                else {
                    listView.selectionModel.select(index)
                }
            }
            
            // Consuming the press stops the list's default click handling from also running and
            // changing the selection after the toggle.
            event.consume()
        }
    }
}
