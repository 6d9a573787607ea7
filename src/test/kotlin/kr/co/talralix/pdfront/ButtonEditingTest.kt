/*
 * Covers adding, editing, deleting and reordering one program's buttons, checking that three
 * places stay in step: the pad's UserButton children, that program's entry in AppConfig.data and
 * the saved config file. Before each test a fixed AppWindow becomes the selected app and its pane
 * is emptied, so every test starts with no buttons. Key, action and context-menu events are fired
 * straight at the left pane's controls. Context-menu items are found by their localized text.
 * Alerts are read and closed with Fx.dismiss, which waits for the dialog to appear.
 */
package kr.co.talralix.pdfront

import java.nio.file.Files
import java.nio.file.Path

import javafx.event.ActionEvent
import javafx.event.Event
import javafx.scene.control.ButtonType
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.TextField
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.GridPane
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import kr.co.talralix.pdfront.nativeinterface.AppWindow

class ButtonEditingTest {
    /**
     * Set on the FX thread in selectProgram before each test; it is the pane for PdEditTest.
     */
    private lateinit var pane: AppPane

    @BeforeEach
    fun selectProgram() {
        pane = Fx.run {
            SharedData.selectedApp = AppWindow("PdEditTest", "/usr/bin/pd-edit-test", "editor", 0, 0, false)
            // The !! throws if selecting the app left no pane. Clearing removes buttons saved by
            // earlier tests for the same class name.
            PaneButtonScreen.appPane!!.also { it.clearButtons() }
        }
    }

    /**
     * No modifier flags and size 150 × 100 with font 24, so buttons made here differ only in name
     * and key.
     */
    private fun data(name: String, code: KeyCode = KeyCode.A) =
        UserButtonData(name, Hotkey(false, false, false, false, code), 150.0, 100.0, 24.0)

    /**
     * filterIsInstance leaves out any pane child that is not a UserButton.
     */
    private fun buttons() = pane.children.filterIsInstance<UserButton>()

    private fun names() = buttons().map { it.data.name }

    private fun savedConfig(): String = Files.readString(Path.of(AppConfig.configFilePath()))

    /**
     * The left pane's size field in the row (0 width, 1 height, 2 font size), below the name and
     * hotkey fields; on the FX thread.
     */
    private fun sizeField(row: Int) =
        (PaneLeft.top as javafx.scene.layout.VBox).children.filterIsInstance<GridPane>().single().children[2 * row + 1] as TextField

    private fun pressHotkey(code: KeyCode, ctrl: Boolean, shift: Boolean) = Fx.run {
        // KeyEvent takes shift before control in its flag list, hence shift, ctrl in that order
        // here.
        Event.fireEvent(PaneLeft.hotkeyField, KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, ctrl, false, false))
    }

    /**
     * Returns the future without waiting on it. Callers that expect an alert leave it pending and
     * use Fx.dismiss instead; callers that expect success call get().
     */
    private fun enterIn(field: TextField) = Fx.later { field.fireEvent(ActionEvent()) }

    /** The item of the button's context menu, opened as a right click does; on the FX thread. */
    private fun menuItem(button: UserButton, key: String): MenuItem {
        // A mouse-style request (keyboard trigger false, no pick result) at local point 5,5 makes
        // the button show its menu.
        Event.fireEvent(button, ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5.0, 5.0, 5.0, 5.0, false, null))
        val menu = Window.getWindows().filterIsInstance<ContextMenu>().single { it.isShowing }
        // Hidden again so that the next call still finds exactly one showing ContextMenu;
        // otherwise single would throw.
        menu.hide()
        return menu.items.single { it.text == SharedData.msg.getString(key) }
    }

    @Test
    fun addButtonFromTheFieldsWithEnterSavesIt() {
        Fx.run { PaneLeft.textField.text = "Save"; sizeField(0).text = "120" }
        // Control is pressed on its own first, as a user's fingers do; the field must still end up
        // with the full combination after S.
        pressHotkey(KeyCode.CONTROL, ctrl = true, shift = false)
        pressHotkey(KeyCode.S, ctrl = true, shift = true)
        assertEquals("Ctrl+Shift+S", Fx.run { PaneLeft.hotkeyField.text })
        enterIn(PaneLeft.textField).get()

        val added = buttons().single().data
        // Width 120 comes from the field. Height 100 and font 24 come from fields left untouched.
        // The two true flags are Ctrl and Shift.
        assertEquals(UserButtonData("Save", Hotkey(true, true, false, false, KeyCode.S), 120.0, 100.0, 24.0), added)
        // assertSame: the pad and the config hold the same object, not a copy.
        assertSame(added, AppConfig.data.targetApps.single { it.className == "PdEditTest" }.buttons.single())
        assertTrue(savedConfig().contains("\"Save\""))
        // Name and hotkey are cleared after adding, while the width field keeps 120 for the next
        // button.
        assertEquals("", Fx.run { PaneLeft.textField.text + PaneLeft.hotkeyField.text })
        assertEquals("120", Fx.run { sizeField(0).text })
    }

    @Test
    fun hotkeyFieldShowsOnlyTheCombinationNotTheTypedCharacter() {
        pressHotkey(KeyCode.SHIFT, ctrl = false, shift = true)
        pressHotkey(KeyCode.A, ctrl = false, shift = true)
        // The KEY_TYPED event that follows a real key press must not add its "A" to the shown
        // combination.
        Fx.run { Event.fireEvent(PaneLeft.hotkeyField, KeyEvent(KeyEvent.KEY_TYPED, "A", "", KeyCode.UNDEFINED, true, false, false, false)) }
        assertEquals("Shift+A", Fx.run { PaneLeft.hotkeyField.text })
    }

    @Test
    fun missingInputAndDuplicateNamesAreRefusedWithAnAlert() {
        // A name of only spaces counts as missing.
        Fx.run { PaneLeft.textField.text = "  " }
        pressHotkey(KeyCode.Q, ctrl = false, shift = false)
        enterIn(PaneLeft.textField)
        assertEquals(SharedData.msg.getString("pane.left.no_button_name"), Fx.dismiss())

        Fx.run { PaneLeft.textField.text = "Quit"; sizeField(0).text = "" }
        enterIn(PaneLeft.textField)
        // This message is compared as English text, not read from the bundle; an empty width or
        // height gives the same alert.
        assertEquals("No button width, height or font size", Fx.dismiss())
        Fx.run { sizeField(0).text = "150"; sizeField(1).text = "" }
        enterIn(PaneLeft.textField)
        assertEquals("No button width, height or font size", Fx.dismiss())

        Fx.run { sizeField(1).text = "100"; PaneLeft.hotkeyField.clear(); PaneLeft.userButtonForEdit = null; PaneLeft.textField.text = "Quit" }
        enterIn(PaneLeft.textField)
        assertEquals(SharedData.msg.getString("pane.left.no_key_combination"), Fx.dismiss())
        assertEquals(emptyList<String>(), names())

        // Adding a batch whose first name already exists raises one alert naming it. The rest of
        // the batch (Other) is still added, and the existing Quit keeps key A rather than B.
        Fx.run { pane.addButton(data("Quit")) }
        Fx.later { pane.addButtons(listOf(data("Quit", KeyCode.B), data("Other"))) }
        assertTrue(Fx.dismiss().contains("\"Quit\""))
        Fx.waitFor("the rest of the batch") { names() == listOf("Quit", "Other") }
        assertEquals(KeyCode.A, buttons()[0].data.hotkey.code)

        // With no selected app, adding is refused even when name and hotkey are filled.
        Fx.run { SharedData.selectedApp = null }
        Fx.run { PaneLeft.textField.text = "Late" }
        pressHotkey(KeyCode.L, ctrl = false, shift = false)
        enterIn(PaneLeft.textField)
        assertEquals(SharedData.msg.getString("pane.left.no_app_selected"), Fx.dismiss())
    }

    @Test
    fun editFillsTheFieldsSaveWritesBackAndCancelLeaves() {
        // Width 180.0 must show as "180" in the field, with no decimal part.
        Fx.run { pane.addButton(data("Copy", KeyCode.C).apply { width = 180.0 }) }
        val button = buttons().single()
        Fx.run { menuItem(button, "userbutton.edit_menu").fire() }
        assertEquals("Copy", Fx.run { PaneLeft.textField.text })
        assertEquals("C", Fx.run { PaneLeft.hotkeyField.text })
        assertEquals("180", Fx.run { sizeField(0).text })

        Fx.run { PaneLeft.textField.text = "Copy all" }
        pressHotkey(KeyCode.C, ctrl = true, shift = false)
        enterIn(PaneLeft.textField).get()
        assertEquals("Copy all", button.data.name)
        assertEquals("Ctrl+C", Helper.hotkeyToString(button.data.hotkey))
        assertTrue(savedConfig().contains("\"Copy all\""))
        // Saving leaves edit mode, so the next Enter adds a button again.
        assertEquals(false, Fx.run { PaneLeft.editMode })

        Fx.run { menuItem(button, "userbutton.edit_menu").fire(); PaneLeft.textField.text = "Ignored" }
        // The third Button of the left pane's top box cancels the edit: the text typed after
        // opening it ("Ignored") is dropped, and the button keeps its name.
        Fx.run { ((PaneLeft.top as javafx.scene.layout.VBox).children.filterIsInstance<javafx.scene.control.Button>()[2]).fire() }
        assertEquals("Copy all", button.data.name)
        assertEquals("", Fx.run { PaneLeft.textField.text })
    }

    @Test
    fun deleteAsksFirstAndRemovesOnlyOnOk() {
        Fx.run { pane.addButtons(listOf(data("Keep"), data("Drop"))) }
        val drop = buttons()[1]
        val delete = Fx.run { menuItem(drop, "userbutton.delete_menu") }
        Fx.later { delete.fire() }
        // Cancel first; the wait below makes sure the dialog is closed before the names are
        // compared.
        Fx.press(Fx.dialog(), ButtonType.CANCEL)
        Fx.waitFor("the dialog to close") { Window.getWindows().none { it.isShowing && it.scene?.root is javafx.scene.control.DialogPane } }
        assertEquals(listOf("Keep", "Drop"), names())

        Fx.later { delete.fire() }
        val confirm = Fx.dialog()
        // The confirmation text names the button being deleted.
        assertTrue(Fx.run { confirm.contentText }.contains("Drop"))
        Fx.press(confirm, ButtonType.OK)
        Fx.waitFor("the button to be removed") { names() == listOf("Keep") }
        assertEquals(listOf("Keep"), pane.appData.buttons.map { it.name })
        assertTrue(!savedConfig().contains("\"Drop\""))
    }

    @Test
    fun moveForwardAndBackwardKeepThePadAndTheConfigInTheSameOrder() {
        Fx.run { pane.addButtons(listOf(data("A"), data("B"), data("C"))) }
        val (a, b, c) = buttons()
        fun order(): List<String> {
            val shown = names()
            // Each call also checks that the pad and the config list the names in the same order.
            assertEquals(shown, pane.appData.buttons.map { it.name })
            return shown
        }
        Fx.run { menuItem(a, "userbutton.move_forward_menu").fire() }
        assertEquals(listOf("A", "B", "C"), order())
        Fx.run { menuItem(c, "userbutton.move_backward_menu").fire() }
        assertEquals(listOf("A", "B", "C"), order())
        Fx.run { menuItem(b, "userbutton.move_forward_menu").fire() }
        assertEquals(listOf("B", "A", "C"), order())
        Fx.run { menuItem(b, "userbutton.move_backward_menu").fire() }
        assertEquals(listOf("A", "B", "C"), order())
        // moveBackward swaps B with the button after it: A B C → A C B.
        Fx.run { pane.moveBackward(b) }
        assertEquals(listOf("A", "C", "B"), order())
        // The saved file keeps the new order too: "C" is written before "B".
        assertTrue(savedConfig().indexOf("\"C\"") < savedConfig().indexOf("\"B\""))

        Fx.run { pane.removeButton(c) }
        assertEquals(listOf("A", "B"), order())
        Fx.run { pane.clearButtons() }
        assertEquals(emptyList<String>(), order())
    }
}
