/*
 * Drives the left pane's app-streaming buttons on the FX thread and checks the result in the
 * device directory, where the program writes frame.ppm and from which it reads appended touch
 * lines. Without a device, Select App ends in the no-device alert once the first dialog is
 * confirmed. With a device, an xterm is picked from the window list. The frame then turns bright,
 * a touch press and release reach the xterm as a mouse click, and Stop turns the frame dark again.
 */
package kr.co.talralix.pdfront

import java.nio.file.Files
import java.nio.file.StandardOpenOption

import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.layout.VBox
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import kr.co.talralix.pdfront.nativeinterface.AppWindow

class AppStreamingTest {
    /** Select App, then Stop App Streaming, at the bottom of the left pane. */
    private fun streamingButton(index: Int) = Fx.run { (PaneLeft.bottom as VBox).children[index] as Button }

    /** Mean of the frame's bytes: the pad is dark, the xterm white. */
    private fun frameBrightness(frame: java.nio.file.Path): Double {
        val bytes = Files.readAllBytes(frame)
        // Skips the 15 header bytes ("P6\n800 480\n255\n") and averages the rest as unsigned
        // values 0..255, so an all-white frame gives 255.0 and an all-black one 0.0.
        return (15 until bytes.size).sumOf { bytes[it].toInt() and 0xff }.toDouble() / (bytes.size - 15)
    }

    @Test
    fun withoutADeviceSelectAppShowsTheNoDeviceError() {
        // Fired with later, not run, so this thread does not wait for the handler; it must stay
        // free to find and answer the dialog the handler opens.
        streamingButton(0).let { Fx.later { it.fire() } }
        Fx.press(Fx.dialog(), ButtonType.YES)
        assertEquals(SharedData.msg.getString("pane.left.streaming.no_device"), Fx.dismiss())
    }

    @Test
    fun chosenWindowIsStreamedToTheDeviceAndTouchesGoIntoIt() {
        TestWindow("PdStreamTest").use { other ->
            val device = connectDevice("SN-STREAM")
            try {
                val frame = device.resolve("frame.ppm")
                // Below 100 means mostly dark pixels, which is the pad; the streamed xterm later
                // pushes the mean above 150.
                Fx.waitFor("the pad on the device") { Files.exists(frame) && frameBrightness(frame) < 100 }

                streamingButton(0).let { Fx.later { it.fire() } }
                Fx.press(Fx.dialog(), ButtonType.YES)
                chooseInList<AppWindow>(Fx.dialog()) { it.wmClassName == "PdStreamTest" }
                Fx.waitFor("the window's picture on the device") { frameBrightness(frame) > 150 }

                // Each line is "x y down", with 1 for press and 0 for release. CREATE is needed
                // only for the first write, since the file may not exist yet. The 200 ms pause
                // keeps the press and the release apart in time.
                Files.writeString(device.resolve("touch"), "400 240 1\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                Thread.sleep(200)
                Files.writeString(device.resolve("touch"), "400 240 0\n", StandardOpenOption.APPEND)
                // xterm reports a left-button press as ESC [ M, then the button and the cell.
                Fx.waitFor("the click to reach the window") { other.received().startsWith("\u001b[M ") }

                // Run rather than later, because Stop is expected to finish without a dialog, and
                // the assertion below reads the state it leaves.
                streamingButton(1).let { Fx.run { it.fire() } }
                Fx.waitFor("the pad back on the device") { frameBrightness(frame) < 100 }
                assertTrue(Fx.run { SharedData.streamingApp == null })
            } finally {
                disconnectDevice(device)
            }
        }
    }
}
