/*
 * Handles the FXML button click by putting a welcome message into the injected label.
 */
package kr.co.talralix.pdfront

import javafx.fxml.FXML
import javafx.scene.control.Label

class HelloController {
    @FXML
    private lateinit var welcomeText: Label

    @FXML
    private fun onHelloButtonClick() {
        welcomeText.text = "Welcome to JavaFX Application!"
    }
}
