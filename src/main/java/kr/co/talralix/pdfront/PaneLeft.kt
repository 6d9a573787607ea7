/*
 * Builds the left control panel as a single BorderPane: the top holds a form for creating or
 * editing user buttons plus actions that copy, import and export button sets as JSON, and the
 * bottom starts or stops app streaming. The form's state is held in savedHotkey, the name field
 * and the three size fields, and userButtonForEdit decides which button the form refers to.
 * Setting userButtonForEdit fills or resets the form and flips editMode, which shows either the
 * add button or the save and cancel buttons. Pressing Enter in a form field goes through
 * fireAddOrSaveButton to whichever of these is visible, and ends in addButton. addButton checks
 * the input, then either hands new data to PaneButtonScreen or updates the edited button in place
 * and saves AppConfig.
 */
package kr.co.talralix.pdfront

import java.io.File
import java.nio.file.Files
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.control.TextField
import javafx.scene.control.TextFormatter
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.RowConstraints
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kr.co.talralix.pdfront.nativeinterface.AppWindow

/**
 * As a Kotlin object, its property initializers and the init block run once, in declaration order,
 * on first access. So the size fields declared below already exist before any setter can run.
 */
object PaneLeft : BorderPane() {
    val textField = TextField()
    val hotkeyField = TextField()
    /**
     * Holds the key combination captured in hotkeyField, or the one loaded from the edited button.
     * The add and save handlers pass it to addButton, and the field text only displays it. Null
     * means no key has been chosen yet, and addButton then shows an alert.
     */
    private var savedHotkey: Hotkey? = null
    private val addButton = Button(SharedData.msg.getString("pane.left.add_button"))
    private val saveButton = Button(SharedData.msg.getString("pane.left.save_button"))
    private val cancelButton = Button(SharedData.msg.getString("pane.left.cancel_button"))
    /**
     * Top region: the name and hotkey fields, the size grid, the add, save and cancel buttons, and
     * the copy, import and export actions.
     */
    private val normalModeAddButtons = VBox()
    /**
     * Bottom region: the buttons that select an app for streaming and stop streaming.
     */
    private val appStreamingModeButtons = VBox()
    private val selectAppButton = Button(SharedData.msg.getString("pane.left.select_app_button"))
    private val stopAppStreamMode = Button(SharedData.msg.getString("pane.left.stop_app_streaming_button"))
    private val copyFromAnotherApp = Button(SharedData.msg.getString("pane.left.copy_from_another_app_button"))
    private val copyRecommendButtons = Button(SharedData.msg.getString("pane.left.copy_recommend_buttons_button"))
    private val exportButtons = Button(SharedData.msg.getString("pane.left.export_button"))
    private val importButtons = Button(SharedData.msg.getString("pane.left.import_button"))

    /**
     * Uses the APPDIR environment variable when it is set, otherwise the working directory. All
     * three file choosers start in this folder.
     */
    private val initDir = File(System.getenv("APPDIR") ?: System.getProperty("user.dir"))

    /**
     * The setter only switches visibility. Setting isManaged to false removes a hidden button from
     * layout, so it leaves no gap. Add is shown, or save and cancel are shown, never both, and
     * fireAddOrSaveButton depends on that.
     */
    var editMode = false
        set(value) {
            field = value
            if (value) {
                addButton.isManaged = false
                addButton.isVisible = false
                saveButton.isManaged = true
                saveButton.isVisible = true
                cancelButton.isManaged = true
                cancelButton.isVisible = true
            } else {
                addButton.isManaged = true
                addButton.isVisible = true
                saveButton.isManaged = false
                saveButton.isVisible = false
                cancelButton.isManaged = false
                cancelButton.isVisible = false
            }
        }

    /**
     * A non-null value enters edit mode and loads that button's data into the form. Null leaves
     * edit mode, clears the name and hotkey, and restores the default sizes. On the non-null path
     * the button's hotkey must not be null, because the !! below throws on null.
     */
    var userButtonForEdit: UserButton? = null
        set(value) {
            field = value
            editMode = value != null
            if (value != null) {
                println("Editing button: ${value.data.name}")
                textField.text = value.data.name
                savedHotkey = value.data.hotkey
                hotkeyField.text = Helper.hotkeyToString(savedHotkey!!)
                // toInt truncates toward zero, so a stored width of 120.7 is shown as "120".
                // Saving the edit unchanged then stores 120.0.
                buttonWidth.text = value.data.width.toInt().toString()
                buttonHeight.text = value.data.height.toInt().toString()
                buttonFontSize.text = value.data.fontSize.toInt().toString()
            } else {
                textField.clear()
                hotkeyField.clear()
                savedHotkey = null
                // The same defaults as set in init.
                buttonWidth.text = SharedData.defaultButtonWidth.toInt().toString()
                buttonHeight.text = SharedData.defaultButtonHeight.toInt().toString()
                buttonFontSize.text = SharedData.defaultButtonFontSize.toInt().toString()
            }
        }

    private val buttonWidth = TextField()
    private val buttonHeight = TextField()
    private val buttonFontSize = TextField()

    init {
        padding = Insets(8.0, 5.0, 5.0, 5.0)
        normalModeAddButtons.spacing = 5.0

        textField.promptText = SharedData.msg.getString("pane.left.button_name_placeholder")
        normalModeAddButtons.children.add(textField)
        // Enter in the name field adds or saves, depending on the mode.
        textField.setOnAction {
            fireAddOrSaveButton()
        }

        hotkeyField.promptText = SharedData.msg.getString("pane.left.key_combination_placeholder")
        // capture the pressed key combination instead of typing it as text
        hotkeyField.addEventFilter(KeyEvent.KEY_PRESSED) {
            it.consume()
            if (it.code == KeyCode.CONTROL || it.code == KeyCode.SHIFT || it.code == KeyCode.ALT || it.code == KeyCode.META || it.code == KeyCode.WINDOWS) {
                return@addEventFilter
            }
            val newHotkey = Hotkey(
                it.isControlDown, it.isShiftDown, it.isAltDown, it.isMetaDown, it.code
            )
            savedHotkey = newHotkey
            hotkeyField.text = Helper.hotkeyToString(newHotkey)
        }
        // Character input arrives as separate KEY_TYPED events, so these must also be consumed, or
        // the letters would be inserted into the field.
        hotkeyField.addEventFilter(KeyEvent.KEY_TYPED) { it.consume() }
        normalModeAddButtons.children.add(hotkeyField)
        hotkeyField.setOnAction {
            fireAddOrSaveButton()
        }

        // The grid has two columns that take 30% and 70% of the width, and three rows for the
        // label and field pairs: width, height and font size.
        val gridPane = GridPane()
        val c1 = ColumnConstraints()
        c1.percentWidth = 30.0
        val c2 = ColumnConstraints()
        c2.percentWidth = 70.0
        gridPane.columnConstraints.addAll(c1, c2)
        val r1 = RowConstraints()
        val r2 = RowConstraints()
        val r3 = RowConstraints()
        gridPane.rowConstraints.addAll(r1, r2, r3)
        normalModeAddButtons.children.add(gridPane)

        buttonWidth.promptText = SharedData.msg.getString("pane.left.button_width_placeholder")
        // Rejects any edit whose resulting text is not all digits. For example, typing "-" or
        // "1.5" is refused. Because \d* also matches "", the field can be emptied, and addButton
        // reports that case.
        buttonWidth.textFormatter = TextFormatter<String> { change ->
            if (change.controlNewText.matches(Regex("\\d*"))) change else null
        }
        // This assignment passes through the formatter set above, and the digits are accepted.
        buttonWidth.text = SharedData.defaultButtonWidth.toInt().toString()

        val widthLabel = Label(SharedData.msg.getString("pane.left.button_width_label"))
        widthLabel.style = "-fx-text-fill: #FFFFFF; -fx-font-weight: bold;"
        gridPane.add(widthLabel, 0, 0)
        gridPane.add(buttonWidth, 1, 0)
        buttonWidth.setOnAction {
            fireAddOrSaveButton()
        }

        buttonHeight.promptText = SharedData.msg.getString("pane.left.button_height_placeholder")
        buttonHeight.textFormatter = TextFormatter<String> { change ->
            if (change.controlNewText.matches(Regex("\\d*"))) change else null
        }
        // The default is loaded the same way as the width default above.
        buttonHeight.text = SharedData.defaultButtonHeight.toInt().toString()

        val heightLabel = Label(SharedData.msg.getString("pane.left.button_height_label"))
        heightLabel.style = "-fx-text-fill: #FFFFFF; -fx-font-weight: bold;"
        gridPane.add(heightLabel, 0, 1)
        gridPane.add(buttonHeight, 1, 1)
        buttonHeight.setOnAction {
            fireAddOrSaveButton()
        }

        buttonFontSize.promptText = SharedData.msg.getString("pane.left.button_font_size_placeholder")
        buttonFontSize.textFormatter = TextFormatter<String> { change ->
            if (change.controlNewText.matches(Regex("\\d*"))) change else null
        }
        buttonFontSize.text = SharedData.defaultButtonFontSize.toInt().toString()

        val fontSizeLabel = Label(SharedData.msg.getString("pane.left.button_font_size_label"))
        fontSizeLabel.style = "-fx-text-fill: #FFFFFF; -fx-font-weight: bold;"
        gridPane.add(fontSizeLabel, 0, 2)
        gridPane.add(buttonFontSize, 1, 2)
        buttonFontSize.setOnAction {
            fireAddOrSaveButton()
        }

        // Add and save both pass the current savedHotkey to addButton. The boolean chooses between
        // creating a new button and updating userButtonForEdit.
        addButton.setOnAction {
            addButton(savedHotkey, true)
        }
        saveButton.setOnAction {
            addButton(savedHotkey, false)
        }
        // Clearing userButtonForEdit also clears the name and hotkey and restores the default
        // sizes, so no edits carry over.
        cancelButton.setOnAction {
            editMode = false
            userButtonForEdit = null
        }
        // Copy from Another App
        copyFromAnotherApp.setOnAction {
            // Copying needs a target app pane. Without one, this shows an error and stops. Import
            // and the recommended-button copy use the same check.
            if (PaneButtonScreen.appPane == null) {
                val alert = Alert(Alert.AlertType.NONE)
                alert.title = SharedData.msg.getString("app.error")
                alert.contentText = SharedData.msg.getString("pane.left.no_app_selected")
                alert.buttonTypes.add(ButtonType.OK)
                alert.showAndWait()
                return@setOnAction
            }

            // open dialog to select the app whose button data need to be copied
            val dialog = AppDataSelectDialog()
            // The result is empty when the dialog is dismissed. Otherwise, the chosen app's
            // buttons are appended to the current pane.
            val selectedApp = dialog.showAndWait()
            selectedApp.ifPresent { app ->
                PaneButtonScreen.addButtons(app.buttons)
            }
        }
        // 추천
        copyRecommendButtons.setOnAction {
            if (PaneButtonScreen.appPane == null) {
                val alert = Alert(Alert.AlertType.NONE)
                alert.title = SharedData.msg.getString("app.error")
                alert.contentText = SharedData.msg.getString("pane.left.no_app_selected")
                alert.buttonTypes.add(ButtonType.OK)
                alert.showAndWait()
                return@setOnAction
            }
            // This handler and the import handler below follow identical steps: pick a JSON file,
            // decode an ExportAppList, let the user choose one app, then append its buttons.
            val chooser = FileChooser()
            chooser.title = "Select File"

            chooser.extensionFilters.add(FileChooser.ExtensionFilter("JSON Files", "*.json"))
            chooser.initialDirectory = initDir

            val file = chooser.showOpenDialog(SharedData.stage)

            if (file != null) {
                println(file.absolutePath)
            }

            // A cancelled chooser gives null, which ends up as an empty array, so nothing happens.
            // ignoreUnknownKeys tolerates extra JSON fields. Malformed JSON or missing required
            // fields make decodeFromString throw out of this handler.
            val importAppList = if (file == null) {
                null
            } else {
                val content = Files.readString(file.toPath())
                println("Read content: $content")
                val json = Json { ignoreUnknownKeys = true }
                json.decodeFromString<ExportAppList>(content)
            }

            // A missing or empty apps list opens no dialog.
            val importAppListArray = importAppList?.apps?.toTypedArray() ?: arrayOf()
            if (importAppListArray.isNotEmpty()) {
                val dialog = ImportSelectDialog(importAppListArray)
                val selectedApp = dialog.showAndWait()
                selectedApp.ifPresent { app ->
                    PaneButtonScreen.addButtons(app.buttons)
                }
            }
        }

        // load exported buttons into app.
        importButtons.setOnAction {
            if (PaneButtonScreen.appPane == null) {
                val alert = Alert(Alert.AlertType.NONE)
                alert.title = SharedData.msg.getString("app.error")
                alert.contentText = SharedData.msg.getString("pane.left.no_app_selected")
                alert.buttonTypes.add(ButtonType.OK)
                alert.showAndWait()
                return@setOnAction
            }

            // load the exported buttons from json file into app.
            // open jfx dialog to select json file
            val chooser = FileChooser()
            chooser.title = "Select File"

            chooser.extensionFilters.add(FileChooser.ExtensionFilter("JSON Files", "*.json"))
            chooser.initialDirectory = initDir

            val file = chooser.showOpenDialog(SharedData.stage)

            if (file != null) {
                println(file.absolutePath)
            }

            // A cancelled chooser again yields null, and the decode settings match the
            // recommended-button handler.
            val importAppList = if (file == null) {
                null
            } else {
                val content = Files.readString(file.toPath())
                println("Read content: $content")
                val json = Json { ignoreUnknownKeys = true }
                json.decodeFromString<ExportAppList>(content)
            }

            // The selection dialog opens only when the file lists at least one app.
            val importAppListArray = importAppList?.apps?.toTypedArray() ?: arrayOf()
            if (importAppListArray.isNotEmpty()) {
                val dialog = ImportSelectDialog(importAppListArray)
                val selectedApp = dialog.showAndWait()
                selectedApp.ifPresent { app ->
                    PaneButtonScreen.addButtons(app.buttons)
                }
            }
        }
        // Export runs without an app pane. It stops early if the selection is empty or the save
        // dialog is cancelled, and only then writes a file.
        exportButtons.setOnAction {
            val dialog = ExportAppSelectDialog()
            val selectedApps = dialog.showAndWait()
            selectedApps.ifPresent { apps ->
                if (apps.isEmpty()) return@ifPresent

                val chooser = FileChooser()
                chooser.title = SharedData.msg.getString("pane.left.select_export_file_dialog.title")

                chooser.extensionFilters.add(FileChooser.ExtensionFilter("JSON Files", "*.json"))
                chooser.initialDirectory = initDir

                val chosenFile = chooser.showSaveDialog(SharedData.stage)
                // The ".json" check ignores case. "Buttons.JSON" is kept as is, while "buttons"
                // becomes "buttons.json" in the same folder.
                val file = if (chosenFile != null) {
                    if (chosenFile.name.lowercase().endsWith(".json")) {
                        chosenFile
                    } else {
                        File(chosenFile.parentFile, chosenFile.name + ".json")
                    }
                } else {
                    return@ifPresent
                }
                println(file.absolutePath)

                // prettyPrint writes indented JSON. The output is the ExportAppList shape that the
                // import handlers decode.
                val json = Json {
                    prettyPrint = true
                    ignoreUnknownKeys = true
                }
                // Each selected app is reduced to its className and its buttons.
                val exportAppData = apps.map {
                    ExportAppData(
                        it.className,
                        it.buttons
                    )
                }
                val appList = ExportAppList(exportAppData)
                val saveContent = json.encodeToString(appList)
                println("saving content : $saveContent")
                // With default options, Files.writeString creates the file or truncates an
                // existing one, so an earlier export with the same name is replaced.
                Files.writeString(file.toPath(), saveContent)
            }
        }

        // These follow the name field, hotkey field and size grid added earlier. The Separator
        // divides the form from the copy, import and export actions.
        normalModeAddButtons.children.addAll(
            addButton, saveButton, cancelButton, Separator(),
            copyFromAnotherApp, copyRecommendButtons, importButtons, exportButtons
        )

        // The editMode setter does not run at construction, so the starting non-edit layout is set
        // directly: add is visible, save and cancel are hidden.
        saveButton.isManaged = false
        saveButton.isVisible = false
        cancelButton.isManaged = false
        cancelButton.isVisible = false
        normalModeAddButtons.alignment = Pos.TOP_CENTER

        top = normalModeAddButtons

        appStreamingModeButtons.spacing = 3.0
        appStreamingModeButtons.alignment = Pos.TOP_CENTER
        // The experiment warning must be answered with anything other than NO. Streaming then also
        // requires a connected USB device before any app can be chosen.
        selectAppButton.setOnAction {
            val answer = Alert(
                Alert.AlertType.CONFIRMATION,
                SharedData.msg.getString("pane.left.experiment_mode_warning"),
                ButtonType.YES, ButtonType.NO
            )
            answer.title = SharedData.msg.getString("pane.left.experiment_mode_warning_title")
            answer.headerText = null
            val result = answer.showAndWait()
            if (result.isPresent) {
                if (result.get() != ButtonType.NO) {
                    // run app dialog
                    if (SharedData.usbDevice == null) {
                        val alert = Alert(Alert.AlertType.NONE)
                        alert.title = SharedData.msg.getString("app.error")
                        alert.contentText = SharedData.msg.getString("pane.left.streaming.no_device")
                        alert.buttonTypes.add(ButtonType.OK)
                        alert.showAndWait()
                    } else {
                        // Lists the open app windows. The chosen window becomes
                        // SharedData.streamingApp, and stopAppStreamMode sets it back to null.
                        val apps = AppWindow.getCurrentAppWindows()
                        val dialog = AppSelectDialog(apps)
                        val selectedApp = dialog.showAndWait()
                        selectedApp.ifPresent { app ->
                            SharedData.streamingApp = app
                        }
                    }
                }
            }
        }
        stopAppStreamMode.setOnAction {
            SharedData.streamingApp = null
        }

        appStreamingModeButtons.children.addAll(
            selectAppButton, stopAppStreamMode
        )
        bottom = appStreamingModeButtons
    }

    /**
     * This reads each button's own isVisible flag, not its parent's. Because editMode keeps
     * exactly one of add and save visible, Enter adds in normal mode and saves in edit mode.
     */
    private fun fireAddOrSaveButton() {
        if (addButton.isVisible) addButton.fire()
        else if (saveButton.isVisible) saveButton.fire()
    }

    /**
     * addOrUpdate true adds a new button; false writes into userButtonForEdit. Checks run in
     * order: an app pane must be selected, then the trimmed name must be non-empty, then the width,
     * height and font size must be non-empty, then a hotkey must be present.
     */
    private fun addButton(hotkey: Hotkey?, addOrUpdate: Boolean) {

        // show alert if we don't have any app window selected
        if (PaneButtonScreen.appPane == null) {
            val alert = Alert(Alert.AlertType.NONE)
            alert.title = SharedData.msg.getString("app.error")
            alert.contentText = SharedData.msg.getString("pane.left.no_app_selected")
            alert.buttonTypes.add(ButtonType.OK)
            alert.showAndWait()
            return
        }

        // Trimming makes a name of only spaces count as empty, and the stored name is the trimmed
        // one.
        val buttonName = textField.text.trim()

        if (buttonName.isEmpty().not()) {

            // if we don't have width, height or font size field show alert and return
            if (buttonWidth.text.isEmpty() || buttonHeight.text.isEmpty() || buttonFontSize.text.isEmpty()) {
                val alert = Alert(Alert.AlertType.NONE)
                alert.title = SharedData.msg.getString("app.error")
                alert.contentText = "No button width, height or font size"
                alert.buttonTypes.add(ButtonType.OK)
                alert.showAndWait()
                return
            }
            if (hotkey != null) {
                // The formatters allow only digits, so a non-empty field always parses. For
                // example, "120" becomes 120.0.
                val userButtonData = UserButtonData(
                    buttonName, hotkey, buttonWidth.text.toDouble(),
                    buttonHeight.text.toDouble(), buttonFontSize.text.toDouble()
                )
                if (addOrUpdate) {
                    PaneButtonScreen.addButton(userButtonData)
                } else {
                    // 기존 UserButton의 데이터를 업데이트
                    userButtonForEdit?.let { existingButton ->
                        existingButton.data.copyFrom(userButtonData)
                        existingButton.updateUI()
                        AppConfig.save()
                        println("Saved changes to button: ${existingButton.data.name} with hotkey ${Helper.hotkeyToString(existingButton.data.hotkey)}")

                        // 편집 모드 종료
                        userButtonForEdit = null

                    } ?: println("Error: No button selected for update")
                }
                // The size fields are left as they are, so consecutive adds reuse the last width,
                // height and font size. On the update path, the setter has already restored the
                // defaults.
                textField.clear()
                hotkeyField.clear()
                savedHotkey = null
            }
            // When no hotkey was captured, nothing is created and the typed name and sizes stay in
            // place, so the user can press a key and try again.
            if (hotkey == null) {
                val alert = Alert(Alert.AlertType.NONE)
                alert.title = SharedData.msg.getString("app.error")
                alert.contentText = SharedData.msg.getString("pane.left.no_key_combination")
                alert.buttonTypes.add(ButtonType.OK)
                alert.showAndWait()
            }
        } else {
            // show alert if we don't have any text
            val alert = Alert(Alert.AlertType.NONE)
            alert.title = SharedData.msg.getString("app.error")
            alert.contentText = SharedData.msg.getString("pane.left.no_button_name")
            alert.buttonTypes.add(ButtonType.OK)
            alert.showAndWait()
        }

    }

    /**
     * Any app switch leaves edit mode and resets the form, so the form no longer refers to a
     * button from the previous app.
     */
    fun updateAppInfo(appWindow: AppWindow?) {
        userButtonForEdit = null
    }

    /**
     * In streaming mode the whole top form is hidden but stays managed, so it still takes its
     * layout space. The select button is swapped for the stop button, and both of those are
     * removed from layout when hidden.
     */
    fun updateStreamingMode(appStreamingMode: Boolean) {
        if (appStreamingMode) {
            normalModeAddButtons.isVisible = false
            selectAppButton.isVisible = false
            selectAppButton.isManaged = false
            stopAppStreamMode.isVisible = true
            stopAppStreamMode.isManaged = true
        } else {
            normalModeAddButtons.isVisible = true
            selectAppButton.isVisible = true
            selectAppButton.isManaged = true
            stopAppStreamMode.isVisible = false
            stopAppStreamMode.isManaged = false
        }
    }
}
