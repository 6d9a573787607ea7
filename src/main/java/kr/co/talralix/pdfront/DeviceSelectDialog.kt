/*
 * Offers one dialog button per serial, labelled with it; the result is the clicked button's text,
 * or null when closed without one.
 */
package kr.co.talralix.pdfront

import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog

class DeviceSelectDialog(serials: Array<String>) : Dialog<String>() {
    init {
        title = SharedData.msg.getString("device_select_dialog.title")
        headerText = SharedData.msg.getString("device_select_dialog.content")

        for (serial in serials) {
            val buttonType = ButtonType(serial)
            dialogPane.buttonTypes.add(buttonType)
        }

        this.setResultConverter {
            it?.text
        }
    }
}
