/*
 * Tests copying buttons from another program, and exporting and importing them as JSON, through
 * the left pane's buttons. The file chooser is not reached through the FX window list: it is found
 * by title with xdotool and typed into. select makes a program the selected one and replaces its
 * buttons. Several select calls in a row leave the earlier programs' buttons in the config, and
 * the copy and export dialogs list those programs.
 */
package kr.co.talralix.pdfront

import java.io.File
import java.nio.file.Files

import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.input.KeyCode
import javafx.scene.layout.VBox
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import kr.co.talralix.pdfront.nativeinterface.AppWindow

class CopyImportExportTest {
    /**
     * Flags as in ButtonEditingTest's Ctrl+Shift case, so the second flag set here is Shift.
     */
    private fun data(name: String) = UserButtonData(name, Hotkey(false, true, false, false, KeyCode.F5), 150.0, 100.0, 24.0)

    /** Selects the program and gives it just these buttons. */
    private fun select(className: String, vararg buttons: String) = Fx.run {
        SharedData.selectedApp = AppWindow(className, "/usr/bin/${className.lowercase()}", className, 0, 0, false)
        // Returns the pane from apply, so a later select leaves this reference pointing at the
        // earlier program's pane.
        PaneButtonScreen.appPane!!.apply { clearButtons(); addButtons(buttons.map { data(it) }) }
    }

    /** Presses a button of the left pane by its label; the dialog it opens is left open. */
    private fun pressLeftButton(key: String) {
        val button = Fx.run {
            (PaneLeft.top as VBox).children.filterIsInstance<Button>().single { it.text == SharedData.msg.getString(key) }
        }
        // Fired with later, so this thread is free while the handler shows the dialog or file
        // chooser it opens.
        Fx.later { button.fire() }
    }

    /** Types a path into the program's file chooser, as the user does, and accepts it. */
    private fun chooseFile(title: String, path: String, open: Boolean) {
        // --sync makes xdotool wait until a window with this exact title exists, anchored by ^ and
        // $; the first line of its output is that window's id.
        val window = ProcessBuilder("xdotool", "search", "--sync", "--name", "^$title$").start()
            .inputStream.bufferedReader().readLine().trim()
        focusWindow(window.toLong())
        // Gives the focused chooser time to take keys before typing starts.
        Thread.sleep(500)
        fun xdotool(vararg args: String) = ProcessBuilder("xdotool", *args).inheritIO().start().waitFor()
        // In the open dialog Ctrl+L opens the location field. In the save dialog Ctrl+A selects
        // the name already there, so the typed path replaces it.
        if (open) xdotool("key", "ctrl+l") else xdotool("key", "ctrl+a")
        xdotool("type", "--delay", "20", path)
        Thread.sleep(300)
        xdotool("key", "Return")
    }

    @Test
    fun copyFromAnotherProgramListsOnlyProgramsWithButtons() {
        select("PdCopyEmpty")
        select("PdCopySource", "Run", "Stop")
        val target = select("PdCopyTarget")
        pressLeftButton("pane.left.copy_from_another_app_button")
        val pane = Fx.dialog()
        // PdCopyEmpty has no buttons, so it must not be offered as a source.
        assertEquals(emptyList<TargetAppData>(), Fx.run { listIn<TargetAppData>(pane).items.filter { it.className == "PdCopyEmpty" } })
        chooseInList<TargetAppData>(pane) { it.className == "PdCopySource" }
        Fx.waitFor("the copied buttons") { target.buttonDataList.map { it.name } == listOf("Run", "Stop") }
    }

    @Test
    fun exportedButtonsAreImportedIntoAnotherProgram() {
        val dir = Files.createTempDirectory("export").toFile()
        select("PdExportA", "Build")
        select("PdExportB", "Test")

        pressLeftButton("pane.left.export_button")
        val pane = Fx.dialog()
        Fx.run {
            val list = listIn<TargetAppData>(pane)
            // Selects every PdExport program by index, which relies on the list allowing several
            // selected items.
            list.items.forEachIndexed { i, app -> if (app.className.startsWith("PdExport")) list.selectionModel.select(i) }
        }
        Fx.press(pane, ButtonType.OK)
        chooseFile(SharedData.msg.getString("pane.left.select_export_file_dialog.title"), "${dir.path}/buttons", open = false)
        // The typed name was "buttons", and the written file is buttons.json.
        val file = File(dir, "buttons.json")
        Fx.waitFor("the export file") { file.length() > 0 }
        val exported = Json.decodeFromString(ExportAppList.serializer(), file.readText())
        assertEquals(listOf("PdExportA" to listOf("Build"), "PdExportB" to listOf("Test")),
            exported.apps.map { it.className to it.buttons.map { b -> b.name } })

        val target = select("PdImportTarget")
        pressLeftButton("pane.left.import_button")
        // This chooser's title is the literal "Select File", not a bundle message.
        chooseFile("Select File", file.path, open = true)
        chooseInList<ExportAppData>(Fx.dialog()) { it.className == "PdExportB" }
        // The imported button equals data("Test") field by field, so name, hotkey and sizes
        // survive the round trip.
        Fx.waitFor("the imported buttons") { target.buttonDataList == listOf(data("Test")) }
        dir.deleteRecursively()
    }
}
