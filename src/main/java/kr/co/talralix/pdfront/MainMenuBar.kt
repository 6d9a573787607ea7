/*
 * Builds the application menu bar with File, Language and Help menus whose actions write to
 * AppConfig and SharedData. Menu labels are read from SharedData.msg once, at construction, so a
 * language change shows only after a restart, and the language items tell the user so.
 */
package kr.co.talralix.pdfront

import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.Menu
import javafx.scene.control.MenuBar
import javafx.scene.control.MenuItem
import javafx.scene.control.RadioMenuItem
import javafx.scene.control.ToggleGroup

class MainMenuBar : MenuBar() {
    init {
        // 메뉴그룹
        val fileMenu = Menu(SharedData.msg.getString("menu.file"))
        val languageMenu = Menu("Language(언어)")
        val helpMenu = Menu(SharedData.msg.getString("menu.help"))

        // 메뉴아이템
        val exitMenuItem = MenuItem("Exit")
        exitMenuItem.setOnAction {
            // Platform.exit shuts down the FX toolkit, which invokes LJJSApplication.stop to
            // release streaming and devices.
            Platform.exit()
        }

        fileMenu.items.addAll(exitMenuItem)

        val debugPanelItem = CheckMenuItem("debug view")
        debugPanelItem.isSelected = AppConfig.data.debugWindow
        debugPanelItem.setOnAction {
            // The flag is saved before the log window is toggled, so the choice persists and
            // matches the state that LJJSApplication reads at startup.
            AppConfig.data.debugWindow = debugPanelItem.isSelected
            AppConfig.save()
            SharedData.setLogWindowVisible(AppConfig.data.debugWindow)
        }
        helpMenu.items.add(debugPanelItem)

        val aboutMenuItem = MenuItem(SharedData.msg.getString("menu.help.about"))
        aboutMenuItem.setOnAction {
            // AlertType.NONE starts with no buttons, so OK is added explicitly; without it the
            // dialog would have no button to close it.
            Alert(Alert.AlertType.NONE).apply {
                title = SharedData.msg.getString("menu.about.dialog.title")
                contentText = SharedData.msg.getString("menu.about.dialog.content") + "\n" +
                        "Version: ${SharedData.version}\n"
                buttonTypes.add(ButtonType.OK)
            }.showAndWait()
        }
        helpMenu.items.add(aboutMenuItem)

        // 언어설정 토글(한국어/영어) + 변경 안내 다이얼로그
        val languageToggleGroup = ToggleGroup()
        val koreanItem = RadioMenuItem("한국어(Korean)").apply {
            toggleGroup = languageToggleGroup
            setOnAction {
                // The guard skips saving and the dialog when the already active language is
                // clicked again.
                if (AppConfig.data.language != "ko") {
                    AppConfig.setLanguage("ko")
                    val alert = Alert(Alert.AlertType.INFORMATION).apply {
                        title = "앱이 재시작필요"
                        headerText = null
                        contentText = "앱이 재시작된 후에 언어가 변경됩니다. Language will be changed after restart."
                    }
                    alert.showAndWait()
                }
            }
        }
        val englishItem = RadioMenuItem("English").apply {
            toggleGroup = languageToggleGroup
            setOnAction {
                if (AppConfig.data.language != "en") {
                    AppConfig.setLanguage("en")
                    val alert = Alert(Alert.AlertType.INFORMATION).apply {
                        title = "Restart Required"
                        headerText = null
                        contentText = "Language will be changed after restart."
                    }
                    alert.showAndWait()
                }
            }
        }
        languageMenu.items.addAll(koreanItem, englishItem)
        // 초기 선택상태 적용
        koreanItem.isSelected = (AppConfig.data.language == "ko")
        englishItem.isSelected = (AppConfig.data.language == "en")

        this.menus.addAll(fileMenu, languageMenu, helpMenu)
    }
}
