/*
 * Checks that focus detection selects whichever program's window has the X focus, and that a
 * pressed button sends its hotkey to that program. Fx stops the detector after startup, so these
 * tests start it only once the xterm has focus, and stop it after each test. The xterm writes
 * every byte it receives to a file that received() reads back.
 */
package kr.co.talralix.pdfront

import javafx.scene.input.KeyCode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FocusAndKeysTest {
    @AfterEach
    fun stopDetector() {
        // Stopped so that later tests run without detection changing the selection.
        Fx.run { FocusAppDetector.stop() }
    }

    /** Focuses the other program with detection running, until it is the selected one. */
    private fun selectByFocus(other: TestWindow) {
        other.focus()
        Fx.run { FocusAppDetector.start() }
        // Waits until the selected app's class is the xterm's class.
        Fx.waitFor("the focused program to be selected") { SharedData.selectedApp?.wmClassName == other.className }
    }

    @Test
    fun focusedProgramIsSelectedAndGetsTheHotkeyOfAPressedButton() {
        TestWindow("PdFocusTest").use { other ->
            selectByFocus(other)
            val appData = Fx.run { PaneButtonScreen.appPane!!.appData }
            assertEquals("PdFocusTest", appData.className)
            // The program's path is the xterm's executable.
            assertTrue(appData.exePath.endsWith("xterm"), appData.exePath)

            Fx.run { PaneButtonScreen.addButton(UserButtonData("Clear", Hotkey(true, false, false, false, KeyCode.L), 150.0, 100.0, 24.0)) }
            val button = Fx.run { PaneButtonScreen.appPane!!.children.filterIsInstance<UserButton>().single() }
            Fx.run { button.fire() }
            // Ctrl+L arrives at the xterm as the single byte 0x0C.
            Fx.waitFor("Ctrl+L to reach the focused program") { other.received() == "\u000c" }

            // Our own window focused: the selection stays, and a press only logs.
            focusWindow(Fx.run { SharedData.appWindowMyself!!.windowHandle })
            // Gives the detector time to see the focus move to this program's own window before
            // the press.
            Thread.sleep(700)
            Fx.run { button.fire() }
            Thread.sleep(300)
            assertEquals("PdFocusTest", Fx.run { SharedData.selectedApp?.wmClassName })
            assertEquals("\u000c", other.received())
        }
    }

    @Test
    fun noFocusedWindowClearsTheSelectionAndTheSameProgramIsSelectedAgain() {
        TestWindow("PdFocusAgain").use { other ->
            selectByFocus(other)
            // The root window takes the focus: no program has it.
            val root = ProcessBuilder("xdotool", "search", "--maxdepth", "0", "").start().inputStream.bufferedReader().readLine()
            focusWindow(root.trim().toLong())
            // With no program focused, both the selection and the pad's pane are cleared.
            Fx.waitFor("no selection") { SharedData.selectedApp == null && PaneButtonScreen.appPane == null }
            other.focus()
            Fx.waitFor("the same program to be selected again") { SharedData.selectedApp?.wmClassName == "PdFocusAgain" }
        }
    }
}
