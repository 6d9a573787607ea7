/*
 * Top bar with a connect button and device label on the left and a brightness slider on the right.
 * The connect button lists device serials, shows an alert when there are none, and otherwise lets
 * the user pick one, opens its screen device and then its touch device. Only when both open does
 * it save the serial, store both in SharedData and start ScreenStreamer, TouchHandler and
 * PaneButtonScreen streaming. The selectedDevice setter switches between the connected look
 * (brightness shown, button hidden) and the not-connected look. Slider moves go to the device at
 * once, and the value is saved to config on mouse release.
 */
package kr.co.talralix.pdfront

import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.control.Slider
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.paint.Color

import kr.co.talralix.pdfront.nativeinterface.LJJSUSBDeviceScreen
import kr.co.talralix.pdfront.nativeinterface.LJJSUSBDeviceTouch

object PaneTop : AnchorPane() {
    private val usbDeviceInfo = Label("")
    private val connectButton: Button
    private val hBox = HBox()
    private val brightnessLabel = Label("밝기")
    /**
     * Range 0 to 100 starting at 50; blockIncrement 1 makes each arrow key step one unit.
     */
    internal val brightnessSlider = Slider(0.0, 100.0, 50.0).apply {
        prefWidth = 100.0
        isShowTickLabels = false
        isShowTickMarks = false
        blockIncrement = 1.0
    }
    /**
     * Hidden until a non-null device is assigned to selectedDevice.
     */
    private val brightnessPane = HBox(10.0).apply {
        alignment = Pos.CENTER_RIGHT
        children.addAll(brightnessLabel, brightnessSlider)
        isVisible = false
    }

    /**
     * The initial null is assigned to the field directly and skips this setter, so the label
     * starts empty and the button visible.
     */
    var selectedDevice: LJJSUSBDeviceScreen? = null
        set(value) {
            field = value
            if (value != null) {
                // vid and pid print as uppercase hex, e.g. vid 1155 and pid 22336 show as
                // (483:5740).
                usbDeviceInfo.text = "USB Device: " +
                        value.serialNumber + " (${
                    Integer.toString(value.vid, 16).uppercase()}:${
                    Integer.toString(value.pid, 16).uppercase()}) ${
                    value.deviceName} v${value.firmwareVersion}/${value.hardwareVersion}"
                usbDeviceInfo.textFill = Color.WHITE
                // isManaged false also removes the button from the HBox layout, so the label moves
                // into its space instead of leaving a gap.
                connectButton.isManaged = false
                connectButton.isVisible = false
                brightnessPane.isVisible = true
                // Setting the value fires the slider listener, which sends the saved brightness to
                // SharedData.usbDevice if it is set.
                brightnessSlider.value = AppConfig.data.backlightBrightNess.toDouble()
            } else {
                usbDeviceInfo.text = SharedData.msg.getString("pane.top.usb_device_info_no_selected")
                usbDeviceInfo.textFill = Color.RED
                connectButton.isManaged = true
                connectButton.isVisible = true
                brightnessPane.isVisible = false
            }
        }

    init {
        padding = Insets(5.0)
        hBox.spacing = 5.0
        usbDeviceInfo.alignment = Pos.CENTER_LEFT
        hBox.alignment = Pos.CENTER_LEFT
        // Assigned here because the click handler and the selectedDevice setter both use it.
        connectButton = Button(SharedData.msg.getString("pane.top.connect_button"))
        connectButton.onAction = EventHandler<ActionEvent> {
            println("Select Device clicked!")
            val serialList = LJJSUSBDeviceScreen.getSerialNumbers()
            // An alert of type NONE has no buttons by default, so OK is added to make it closable.
            if (serialList.size == 0) {
                println("It does not have any connected LJJS USB devices.")
                // 창을 띄워서 알림
                val alert = Alert(Alert.AlertType.NONE)
                alert.title = SharedData.msg.getString("pane.top.no_device_dialog.title")
                alert.contentText = SharedData.msg.getString("pane.top.no_device_dialog.content")
                alert.buttonTypes.add(ButtonType.OK)
                alert.showAndWait()
            } else {
                for (serial in serialList) {
                    println("Found device with serial: $serial")
                }
                // 창을 띄워서 사용자에게 선택하게 한다.
                val dialog = DeviceSelectDialog(serialList)
                val result = dialog.showAndWait()
                // Runs only when the dialog returns a serial; a cancelled dialog gives an empty
                // result.
                result.ifPresent { selectedSerial ->
                    println("Selected device serial: $selectedSerial")
                    val device = LJJSUSBDeviceScreen.openDevice(selectedSerial)
                    if (device != null) {
                        println("Screen Device opened successfully: ${device.serialNumber}")
                        // The touch device is found from the opened screen device, so it can only
                        // be tried after that succeeds.
                        val touchDevice = LJJSUSBDeviceTouch.openDevice(device)
                        if (touchDevice != null) {
                            println("Touch Device opened successfully: ${touchDevice.path}")
                            // The serial is saved and streaming starts only after both devices
                            // have opened.
                            AppConfig.setLastSerial(selectedSerial)
                            SharedData.usbDevice = device
                            ScreenStreamer.start(device)
                            SharedData.hidDevice = touchDevice
                            TouchHandler.start(touchDevice)
                            PaneButtonScreen.startStreaming()
                        } else {
                            println("Failed to open touch device for screen device with serial: $selectedSerial")
                            // 창을 띄워서 알림
                            val alert = Alert(Alert.AlertType.ERROR)
                            alert.title = SharedData.msg.getString("pane.top.fail_to_touch_connect_dialog.title")
                            alert.contentText = SharedData.msg.getString("pane.top.fail_to_touch_connect_dialog.content") + "\n" + selectedSerial
                            alert.showAndWait()
                            // Closes the screen device so a failed touch open doesn't leave it
                            // held.
                            device.close()
                        }
                    } else {
                        println("Failed to open device with serial: $selectedSerial")
                        // 창을 띄워서 알림
                        val alert = Alert(Alert.AlertType.ERROR)
                        alert.title = SharedData.msg.getString("pane.top.fail_to_connect_dialog.title")
                        alert.contentText = SharedData.msg.getString("pane.top.fail_to_connect_dialog.content") + "\n" + selectedSerial
                        alert.showAndWait()
                    }
                }
            }
        }
        hBox.children.add(connectButton)
        hBox.children.add(usbDeviceInfo)
        children.add(hBox)
        setLeftAnchor(hBox, 0.0)
        setTopAnchor(hBox, 0.0)
        setBottomAnchor(hBox, 0.0)

        // 밝기 조절 슬라이더 설정
        brightnessSlider.valueProperty().addListener { _, _, newValue ->
            val brightness = newValue.toInt()
            // Fires on every value change, including fractional changes during a drag, so the same
            // integer can be sent several times; with no device it does nothing.
            SharedData.usbDevice?.setBacklightBrightness(brightness)
        }

        // brightnessLabel 텍스트 흰색으로 변경
        brightnessLabel.textFill = Color.WHITE

        children.add(brightnessPane)
        setRightAnchor(brightnessPane, 10.0)
        setTopAnchor(brightnessPane, 0.0)
        setBottomAnchor(brightnessPane, 0.0)

        // Saving on mouse release writes the config once per drag; changes made with the keyboard
        // reach the device but are not saved by this handler.
        brightnessSlider.setOnMouseReleased {
            val brightness = brightnessSlider.value.toInt()
            AppConfig.data.backlightBrightNess = brightness
            AppConfig.save()
        }
    }
}
