/*
 * Connects through the top bar's Connect button to a device kept as a directory under deviceRoot.
 * The program writes brightness and frame.ppm into it, reads "x y down" lines appended to touch,
 * and treats the directory's removal as an unplug. Before each test a program with one button, B0,
 * is selected. After each test the device connected in it, if any, is disconnected and deleted.
 */
package kr.co.talralix.pdfront

import java.nio.file.Files
import java.nio.file.Path

import javafx.event.ActionEvent
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.input.KeyCode
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import kr.co.talralix.pdfront.nativeinterface.AppWindow

class DeviceTest {
    /**
     * Stays null in tests that connect nothing, so unplug then does nothing.
     */
    private var device: Path? = null

    @BeforeEach
    fun selectProgramWithButtons() {
        Fx.run {
            SharedData.selectedApp = AppWindow("PdDeviceTest", "/usr/bin/pd-device-test", "pad", 0, 0, false)
            PaneButtonScreen.appPane!!.clearButtons()
            PaneButtonScreen.addButton(UserButtonData("B0", Hotkey(false, false, false, false, KeyCode.A), 150.0, 100.0, 24.0))
        }
    }

    @AfterEach
    fun unplug() {
        device?.let { disconnectDevice(it) }
    }

    private fun touch(x: Int, y: Int, down: Int) {
        Files.writeString(device!!.resolve("touch"), "$x $y $down\n", Charsets.US_ASCII,
            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND)
        // The 150 ms after each line keeps successive touch reports apart in time.
        Thread.sleep(150)
    }

    @Test
    fun noDeviceGivesTheNoDeviceMessage() {
        Files.createDirectories(deviceRoot)
        // Emptying deviceRoot leaves no device to offer, so Connect goes straight to its no-device
        // alert.
        deviceRoot.toFile().listFiles()!!.forEach { it.deleteRecursively() }
        val connect = Fx.run { topBar().children[0] as javafx.scene.control.Button }
        Fx.later { connect.fire() }
        assertEquals(SharedData.msg.getString("pane.top.no_device_dialog.content"), Fx.dismiss())
        assertNull(SharedData.usbDevice)
    }

    @Test
    fun connectShowsTheDeviceSetsItsBrightnessAndStreamsThePad() {
        // Set before connecting, so the value written on connect comes from the config: 42.
        Fx.run { AppConfig.data.backlightBrightNess = 42 }
        device = connectDevice("SN-CONNECT")
        val info = Fx.run { (topBar().children[1] as Label).text }
        // The device line holds the serial, the id pair and the version text, compared as written.
        assertTrue(info.contains("SN-CONNECT") && info.contains("4C4A:4A53") && info.contains("v0.1.0/1.0"), info)
        assertEquals("SN-CONNECT", AppConfig.data.device.lastSerial)
        assertEquals("42", Files.readString(device!!.resolve("brightness")).trim())

        Fx.run { PaneTop.brightnessSlider.value = 70.0 }
        // Moving the slider writes the new value at once, as a whole number: 70.0 → "70".
        assertEquals("70", Files.readString(device!!.resolve("brightness")).trim())

        val frame = device!!.resolve("frame.ppm")
        Fx.waitFor("a frame on the device") { Files.exists(frame) }
        Thread.sleep(200)
        val bytes = Files.readAllBytes(frame)
        assertEquals("P6\n800 480\n255\n", String(bytes, 0, 15, Charsets.US_ASCII))
        // 800 × 480 pixels × 3 bytes = 1,152,000 bytes, plus the 15-byte header, gives 1,152,015.
        assertEquals(15 + 800 * 480 * 3, bytes.size)
    }

    @Test
    fun tapOnAButtonsPlacePressesIt() {
        device = connectDevice("SN-TAP")
        val button = Fx.run { PaneButtonScreen.appPane!!.children.filterIsInstance<UserButton>().single() }
        var pressed = 0
        Fx.run { button.addEventHandler(ActionEvent.ACTION) { pressed++ } }
        // The button's centre is mapped into PaneButtonScreen's own coordinates, which is where a
        // touch is placed.
        val p = Fx.run { PaneButtonScreen.sceneToLocal(button.localToScene(button.width / 2, button.height / 2)) }
        touch(p.x.toInt(), p.y.toInt(), 1)
        touch(p.x.toInt(), p.y.toInt(), 0)
        Fx.waitFor("the button to be pressed") { pressed == 1 }
        // A tap beside the button presses nothing.
        touch(p.x.toInt() + 300, p.y.toInt(), 1)
        touch(p.x.toInt() + 300, p.y.toInt(), 0)
        assertEquals(1, Fx.run { pressed })
    }

    @Test
    fun verticalDragScrollsATallPadWithoutPressingAButton() {
        Fx.run {
            // 30 more buttons, 31 in all, make the pad taller than it can show at once.
            PaneButtonScreen.addButtons((1..30).map { UserButtonData("B$it", Hotkey(false, false, false, false, KeyCode.A), 150.0, 100.0, 24.0) })
        }
        device = connectDevice("SN-DRAG")
        val scroll = Fx.run { PaneButtonScreen.lookup(".scroll-pane") as ScrollPane }
        Fx.waitFor("the pad to be scrollable") { PaneButtonScreen.isScrollable() }
        var pressed = 0
        Fx.run { PaneButtonScreen.appPane!!.children.forEach { it.addEventHandler(ActionEvent.ACTION) { pressed++ } } }
        // The finger stays down while moving from y 400 to 200 in two steps, then lifts; this must
        // scroll down and fire no ACTION.
        touch(300, 400, 1)
        touch(300, 300, 1)
        touch(300, 200, 1)
        touch(300, 200, 0)
        Fx.waitFor("the pad to scroll") { scroll.vvalue > 0.0 }
        Thread.sleep(200)
        assertEquals(0, Fx.run { pressed })
    }

    @Test
    fun unpluggedDeviceIsClosedAndTheTopBarShowsNoDevice() {
        device = connectDevice("SN-UNPLUG")
        Fx.waitFor("a frame on the device") { Files.exists(device!!.resolve("frame.ppm")) }
        // Deleting the directory unplugs the device; the program must then clear both device
        // handles and stop streaming.
        device!!.toFile().deleteRecursively()
        Fx.waitFor("the device to be closed") { SharedData.usbDevice == null && SharedData.hidDevice == null }
        assertFalse(ScreenStreamer.running)
        val info = Fx.run { (topBar().children[1] as Label).text }
        assertEquals(SharedData.msg.getString("pane.top.usb_device_info_no_selected"), info)
        assertTrue(Fx.run { topBar().children[0].isVisible })
    }
}
