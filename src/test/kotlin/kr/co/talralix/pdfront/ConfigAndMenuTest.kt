/*
 * Checks the started main window and its menus, the two message bundles, saving and loading the
 * config, the separate config file of a second instance, and shutdown. Menus and items are reached
 * by index in the menu bar, so reordering them changes what these tests press. The top-level main
 * prints AppConfig.configFilePath(). secondInstanceUsesItsOwnConfigFile starts it in a child JVM
 * to learn which file a second process picks.
 */
package kr.co.talralix.pdfront

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

import javafx.scene.control.CheckMenuItem
import javafx.scene.control.MenuBar
import javafx.scene.input.KeyCode
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import kr.co.talralix.pdfront.nativeinterface.AppWindow

/** Started in a second JVM by the instance test: prints the config file that instance uses. */
fun main() = println(AppConfig.configFilePath())

class ConfigAndMenuTest {
    // A getter, so each use reads the stage's current root; call it on the FX thread.
    private val root get() = SharedData.stage!!.scene.root as BorderPane
    private val menuBar get() = (root.top as VBox).children[0] as MenuBar

    @Test
    fun startShowsTheMainWindowAndDebugViewTogglesTheLogPane() {
        Fx.run {
            assertTrue(SharedData.stage!!.isShowing)
            assertEquals(SharedData.msg.getString("app.title"), SharedData.stage!!.title)
            assertSame(PaneLeft, root.left)
            assertSame(PaneButtonScreen, root.right)
            assertSame(PaneTop, (root.top as VBox).children[1])
        }
        assertTrue(Files.exists(Path.of(AppConfig.configFilePath())))

        val debugView = Fx.run { menuBar.menus[2].items[0] as CheckMenuItem }
        // Sets the item opposite to the saved flag and then fires it, as a click would. The checks
        // below expect the log pane at the bottom and "debugWindow": true in the file.
        Fx.run { debugView.isSelected = !AppConfig.data.debugWindow; debugView.fire() }
        assertSame(PaneLog, Fx.run { root.bottom })
        assertTrue(Files.readString(Path.of(AppConfig.configFilePath())).contains("\"debugWindow\": true"))
        Fx.run { debugView.isSelected = false; debugView.fire() }
        assertNull(Fx.run { root.bottom })
        assertFalse(AppConfig.data.debugWindow)
    }

    @Test
    fun aboutShowsTheVersion() {
        val about = Fx.run { menuBar.menus[2].items[1] }
        Fx.later { about.fire() }
        assertTrue(Fx.dismiss().contains("Version: 0.1.0"))
    }

    @Test
    fun languageChoiceIsSavedAndUsedAfterRestart() {
        val english = Fx.run { menuBar.menus[1].items[1] }
        Fx.later { english.fire() }
        // Closes the dialog that choosing a language shows.
        Fx.dismiss()
        try {
            assertTrue(Files.readString(Path.of(AppConfig.configFilePath())).contains("\"language\": \"en\""))
            assertEquals(Locale.ENGLISH, AppConfig.locale())
            assertEquals("File", ResourceBundle.getBundle("i18n.messages", AppConfig.locale()).getString("menu.file"))
        } finally {
            // Sets the language back to Korean even when an assertion fails, so the tests that
            // follow start from that setting.
            AppConfig.setLanguage("ko")
        }
    }

    @Test
    fun bothBundlesHoldEveryKeyTheCodeReads() {
        // Only literal keys written as getString("...") under src/main/java are found. Keys built
        // at run time are missed, and each file's text is scanned whole.
        val keys = File("src/main/java").walk().filter { it.isFile }
            .flatMap { Regex("getString\\(\"([^\"]+)\"\\)").findAll(it.readText()).map { m -> m.groupValues[1] } }
            .toSet()
        // The count fails whenever a literal key is added or removed, so the two bundles must be
        // checked again each time it changes.
        assertEquals(58, keys.size)
        for (locale in listOf(Locale.KOREAN, Locale.ENGLISH)) {
            val bundle = ResourceBundle.getBundle("i18n.messages", locale)
            // Guards against ResourceBundle falling back to another locale's file.
            assertEquals(locale.language, bundle.locale.language)
            for (key in keys) assertTrue(bundle.getString(key).isNotBlank(), "$key in $locale")
            // Both arguments must appear in the formatted text, so each translation keeps
            // placeholders {0} and {1}.
            val duplicate = MessageFormat.format(bundle.getString("pane.right.already_same_button_name"), "Save", "Gimp")
            assertTrue(duplicate.contains("Save") && duplicate.contains("Gimp"), duplicate)
            val delete = MessageFormat.format(bundle.getString("apppane.delete_button.confirmation_dialog.content"), "Save")
            assertTrue(delete.contains("Save"), delete)
        }
    }

    @Test
    fun configIsLoadedBackAndAnUnreadableFileGivesTheDefaults() {
        Fx.run {
            SharedData.selectedApp = AppWindow("PdConfigTest", "/usr/bin/pd-config-test", "cfg", 7, 0, false)
            PaneButtonScreen.addButton(UserButtonData("Undo", Hotkey(true, false, true, true, KeyCode.Z), 140.0, 90.0, 20.0, "#FFFFFF", "#123456"))
            SharedData.selectedApp = null
        }
        val saved = AppConfig.data
        // Reloading from disk must rebuild an equal AppConfigData, including the iconHash of 7
        // passed to AppWindow.
        AppConfig.load()
        assertEquals(saved, AppConfig.data)
        assertEquals(7, AppConfig.data.targetApps.single { it.className == "PdConfigTest" }.iconHash)

        val file = Path.of(AppConfig.configFilePath())
        val text = Files.readString(file)
        // Unparseable JSON gives the defaults and keeps the bad text in ljjs_config.json.bak. The
        // original text is then written back and reloaded for later tests.
        Files.writeString(file, "{ not json")
        AppConfig.load()
        assertEquals(AppConfigData(), AppConfig.data)
        assertEquals("{ not json", Files.readString(file.resolveSibling("ljjs_config.json.bak")))
        Files.writeString(file, text)
        AppConfig.load()
    }

    @Test
    fun secondInstanceUsesItsOwnConfigFile() {
        val java = ProcessHandle.current().info().command().get()
        // Same java, classpath, tmpdir and user.home, so the child looks in the same config
        // directory while this JVM's instance is running.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"), "-Duser.home=" + System.getProperty("user.home"),
            "kr.co.talralix.pdfront.ConfigAndMenuTestKt").redirectErrorStream(true).start()
        val lines = process.inputStream.bufferedReader().readLines()
        assertEquals(0, process.waitFor())
        assertTrue(AppConfig.configFilePath().endsWith("ljjs_config.json"))
        // The child's last output line is ljjs_config1.json beside this instance's
        // ljjs_config.json.
        assertEquals(File(AppConfig.configFilePath()).resolveSibling("ljjs_config1.json").path, lines.last())
    }

    @Test
    fun exitStopsDetectionStreamingAndTheDevice() {
        val device = connectDevice("SN-EXIT")
        try {
            Fx.run { FocusAppDetector.start() }
            Fx.waitFor("a frame on the device") { Files.exists(device.resolve("frame.ppm")) }
            // stop() stops focus detection and streaming and closes the device, as the assertions
            // below check.
            Fx.run { LJJSApplication().stop() }
            assertNull(FocusAppDetector.getCurrentAppWindow())
            assertFalse(ScreenStreamer.running)
            // Closing the device gave the panel its own screen back.
            assertFalse(Files.exists(device.resolve("frame.ppm")))
        } finally {
            disconnectDevice(device)
        }
    }
}
