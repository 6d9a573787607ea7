/*
 * A Button that shows a configurable name above its hotkey, driven by a UserButtonData and owned
 * by an AppPane. Construction builds a context menu whose items hand this button to PaneLeft for
 * editing, or to appPane for deletion after an OK confirmation and for reordering. Pressing the
 * button sends the stored hotkey through KeySender, but only while appPane reports its window
 * focused. updateUI copies name, sizes and font from the data into the Text nodes and preferred
 * size, and nothing here observes the data, so it must be called again after the data changes.
 */
package kr.co.talralix.pdfront

import java.text.MessageFormat
import java.util.Optional

import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.layout.VBox
import javafx.scene.text.Text
import javafx.scene.text.TextAlignment

import kr.co.talralix.pdfront.nativeinterface.KeySender

class UserButton(private val userButtonData: UserButtonData, private val appPane: AppPane) : Button() {

    private val nameText = Text()
    private val hotkeyText = Text()
    private val box = VBox()
    private val contextMenu = ContextMenu()

    init {
        styleClass.add("user-button")
        // updateUI touches only the Text nodes and the preferred size, so it can run before the
        // box is attached as the graphic.
        updateUI()

        // Setup context menu
        val editItem = MenuItem(SharedData.msg.getString("userbutton.edit_menu"))
        editItem.setOnAction {
            // Only records this button in PaneLeft.userButtonForEdit; no editing happens here.
            PaneLeft.userButtonForEdit = this
        }

        val removeItem = MenuItem(SharedData.msg.getString("userbutton.delete_menu"))
        removeItem.setOnAction {
            // Ask for confirmation before deletion
            val alert = Alert(Alert.AlertType.CONFIRMATION).apply {
                title = SharedData.msg.getString("apppane.delete_button.confirmation_dialog.title")
                headerText = null
                contentText = MessageFormat.format(
                    SharedData.msg.getString("apppane.delete_button.confirmation_dialog.content"), userButtonData.name)
            }

            // showAndWait blocks until the dialog closes; Cancel or closing the window leaves the
            // button in place.
            val result: Optional<ButtonType> = alert.showAndWait()
            if (result.isPresent && result.get() == ButtonType.OK) {
                appPane.removeButton(this)
            }
        }

        val moveForwardItem = MenuItem(SharedData.msg.getString("userbutton.move_forward_menu"))
        moveForwardItem.setOnAction {
            appPane.moveForward(this)
        }

        val moveBackwardItem = MenuItem(SharedData.msg.getString("userbutton.move_backward_menu"))
        moveBackwardItem.setOnAction {
            appPane.moveBackward(this)
        }

        contextMenu.items.addAll(editItem, removeItem, moveForwardItem, moveBackwardItem)

        this.setOnContextMenuRequested { event ->
            contextMenu.show(this, event.screenX, event.screenY)
        }

        // Set button behavior (sending hotkey)
        this.setOnAction {
            println("Button '${userButtonData.name}' clicked! Hotkey: ${Helper.hotkeyToString(userButtonData.hotkey)}")

            // When the app window is not focused, the click is logged but no key is sent.
            if (appPane.isAppWindowFocused()) {
                println("Sending key for button '${userButtonData.name}'")
                // The key goes by its enum constant name, and modifiers are passed as 1 or 0 in
                // the order shift, ctrl, alt, meta.
                KeySender.sendKey(
                    userButtonData.hotkey.code.name,
                    if (userButtonData.hotkey.shift) 1 else 0,
                    if (userButtonData.hotkey.ctrl) 1 else 0,
                    if (userButtonData.hotkey.alt) 1 else 0,
                    if (userButtonData.hotkey.meta) 1 else 0
                )
            }
        }

        box.alignment = Pos.CENTER
        box.children.addAll(nameText, hotkeyText)
        // The label text is cleared so only the two Text lines in the graphic show.
        text = ""
        graphic = box

        box.spacing = 8.0
    }

    fun updateUI() {
        nameText.text = userButtonData.name
        // Text wraps 20 units narrower than the button, e.g. a 120-wide button wraps its name at
        // 100.
        nameText.wrappingWidth = userButtonData.width - 20
        nameText.textAlignment = TextAlignment.CENTER
        nameText.style = "-fx-font-size: ${userButtonData.fontSize}px; -fx-fill: white;"

        prefWidth = userButtonData.width
        prefHeight = userButtonData.height

        hotkeyText.text = Helper.hotkeyToString(userButtonData.hotkey)
        hotkeyText.wrappingWidth = userButtonData.width - 20
        hotkeyText.textAlignment = TextAlignment.CENTER
        hotkeyText.style = "-fx-font-size: 12px; -fx-fill: white;"
    }

    /**
     * Returns the same data object the button renders from, so edits made through it show only
     * after updateUI.
     */
    val data: UserButtonData get() = userButtonData
}
