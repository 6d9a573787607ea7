/*
 * Lays out one target app's user buttons in a wrapping pane and keeps three sequences in step: the
 * private button list, the pane's children and appData.buttons. Each public mutator changes all
 * three at matching positions, then calls AppConfig.save(). The init block builds buttons from the
 * existing data, and addButton and addButtons append new ones after a duplicate-name check.
 */
package kr.co.talralix.pdfront

import java.text.MessageFormat

import javafx.scene.layout.FlowPane

class AppPane(val appData: TargetAppData) : FlowPane() {
    private val buttons = mutableListOf<UserButton>()

    init {
        this.hgap = 4.0
        this.vgap = 6.0

        for (buttonData in appData.buttons) {
            val button = UserButton(buttonData, this)
            buttons.add(button)
            children.add(button)
        }
    }

    /**
     * Skips and reports, by console and error dialog, any button whose name already exists in
     * appData.buttons; otherwise appends it to the list and children. Does not save.
     */
    private fun addButtonInner(buttonData: UserButtonData) {
        // 이미 같은 이름의 버튼이 있으면 추가하지 않습니다.
        for (existingButtonData in appData.buttons) {
            if (existingButtonData.name == buttonData.name) {
                val msg =
                    MessageFormat.format(
                        SharedData.msg.getString("pane.right.already_same_button_name"),
                        buttonData.name,
                        appData.className,
                    )
                println(msg)
                Helper.showErrorDialog(msg)

                return
            }
        }

        val button = UserButton(buttonData, this)
        buttons.add(button)
        children.add(button)

        if (appData.buttons.none { it.name == button.data.name }) {
            appData.buttons.add(button.data)
        }

        println("added button: ${button.data.name} with hotkey ${Helper.hotkeyToString(button.data.hotkey)} to app ${appData.className}")
    }

    fun addButton(buttonData: UserButtonData) {
        addButtonInner(buttonData)
        AppConfig.save()
    }

    /**
     * Saves once after the whole batch, including when some entries were rejected as duplicates.
     */
    fun addButtons(buttonDataList: List<UserButtonData>) {
        for (buttonData in buttonDataList) {
            addButtonInner(buttonData)
        }
        AppConfig.save()
    }

    /**
     * Uses one index for all three sequences, so they must share an order; e.g. a button at index
     * 2 goes to 1 in each.
     */
    fun moveForward(userButton: UserButton) {
        val index = buttons.indexOf(userButton)
        if (index > 0) {
            buttons.removeAt(index)
            buttons.add(index - 1, userButton)

            children.remove(userButton)
            children.add(index - 1, userButton)

            // moves the button data in the app data
            val buttonData = appData.buttons.removeAt(index)
            appData.buttons.add(index - 1, buttonData)

            AppConfig.save()
        }
    }

    fun moveBackward(userButton: UserButton) {
        val index = buttons.indexOf(userButton)
        if (index < buttons.size - 1) {
            buttons.removeAt(index)
            buttons.add(index + 1, userButton)

            children.remove(userButton)
            children.add(index + 1, userButton)

            // moves the button data in the app data
            val buttonData = appData.buttons.removeAt(index)
            appData.buttons.add(index + 1, buttonData)

            AppConfig.save()
        }
    }

    /**
     * True only when a focused window is reported and both its WM class name and executable path
     * equal the app's; any mismatch or null gives false.
     */
    fun isAppWindowFocused(): Boolean {
        val currentAppWindow = FocusAppDetector.getCurrentAppWindow()
        return !(currentAppWindow == null
                || currentAppWindow.wmClassName != appData.className
                || currentAppWindow.execPath != appData.exePath)
    }

    val buttonDataList: List<UserButtonData>
        get() = buttons.map { it.data }


    fun removeButton(userButton: UserButton) {
        buttons.remove(userButton)
        children.remove(userButton)

        appData.buttons.remove(userButton.data)

        AppConfig.save()
    }

    /**
     * Removes only the tracked buttons from children, so any other child nodes stay.
     */
    fun clearButtons() {
        for (button in buttons) {
            children.remove(button)
        }
        buttons.clear()

        appData.buttons.clear()

        AppConfig.save()
    }
}
