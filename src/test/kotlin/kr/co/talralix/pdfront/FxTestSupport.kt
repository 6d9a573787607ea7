package kr.co.talralix.pdfront

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.scene.control.ListView
import javafx.scene.layout.HBox
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.fail

import kr.co.talralix.pdfront.nativeinterface.AppWindow

/**
 * Starts the program once per test JVM, as its launcher does, and runs test steps on the FX thread.
 * Focus detection is stopped after the start so that only the tests that need it run it.
 */
object Fx {
    private val started: Unit by lazy {
        // Each run starts from the defaults (surefire points user.home into target/).
        File(System.getProperty("user.home"), ".ljjs_pdfront").deleteRecursively()
        val latch = CountDownLatch(1)
        Platform.startup {
            Platform.setImplicitExit(false)
            LJJSApplication().start(Stage())
            // Queued behind the start's own runLater, which starts the detector.
            Platform.runLater {
                FocusAppDetector.stop()
                latch.countDown()
            }
        }
        latch.await()
    }

    fun <T> later(block: () -> T): CompletableFuture<T> {
        started
        val result = CompletableFuture<T>()
        Platform.runLater {
            try {
                result.complete(block())
            } catch (t: Throwable) {
                result.completeExceptionally(t)
            }
        }
        return result
    }

    fun <T> run(block: () -> T): T = later(block).get(20, TimeUnit.SECONDS)

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!run(condition)) {
            if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** The dialog that is showing now, once one is. */
    fun dialog(): DialogPane {
        var pane: DialogPane? = null
        waitFor("a dialog") {
            pane = Window.getWindows().firstOrNull { it.isShowing && it.scene?.root is DialogPane }?.scene?.root as DialogPane?
            pane != null
        }
        return pane!!
    }

    fun press(pane: DialogPane, type: ButtonType) = run { (pane.lookupButton(type) as Button).fire() }

    /** Closes the showing dialog with its only button and returns its text. */
    fun dismiss(): String {
        val pane = dialog()
        val text = run { pane.contentText ?: pane.headerText }
        press(pane, pane.buttonTypes.single())
        return text
    }
}

/** The list that a list dialog shows; on the FX thread. */
@Suppress("UNCHECKED_CAST")
fun <T> listIn(pane: DialogPane) = pane.content as ListView<T>

/** Picks the one item of the dialog's list that matches, then presses OK. */
fun <T> chooseInList(pane: DialogPane, pick: (T) -> Boolean) {
    Fx.run {
        val list = listIn<T>(pane)
        list.selectionModel.select(list.items.single(pick))
    }
    Fx.press(pane, ButtonType.OK)
}

/** The top bar's row: the connect button, then the device line; on the FX thread. */
fun topBar() = PaneTop.children[0] as HBox

val deviceRoot: Path = Path.of(System.getenv("LJJS_DEVICE_DIR"))

/** Plugs a stand-in device in and connects it the way the user does: Connect, then its serial. */
fun connectDevice(serial: String): Path {
    val dir = Files.createDirectories(deviceRoot.resolve(serial))
    val connect = Fx.run { topBar().children[0] as Button }
    Fx.later { connect.fire() }
    val pane = Fx.dialog()
    Fx.press(pane, pane.buttonTypes.first { it.text == serial })
    Fx.waitFor("the device to be connected") { SharedData.usbDevice?.serialNumber == serial }
    return dir
}

fun disconnectDevice(dir: Path) {
    Fx.run { SharedData.deviceDisconnected() }
    dir.toFile().deleteRecursively()
}

/**
 * Another program's window: an xterm that reports mouse clicks and copies every byte it gets as
 * keyboard input into a file.
 */
class TestWindow(val className: String) : AutoCloseable {
    private val input: File = Fx.run { Files.createTempFile("input", ".bin").toFile() }
    private val process: Process = ProcessBuilder(
        "xterm", "-class", className, "-geometry", "60x20+0+740", "-e", "sh", "-c",
        "stty raw -echo; printf '\\033[?1000h'; exec cat > ${input.absolutePath}"
    ).start()
    val window: AppWindow

    init {
        var found: AppWindow? = null
        val end = System.currentTimeMillis() + 15_000
        while (found == null && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            found = AppWindow.getCurrentAppWindows().firstOrNull { it.wmClassName == className }
        }
        window = found ?: fail("no window of class $className")
        Thread.sleep(500)
    }

    fun focus() = focusWindow(window.windowHandle)

    fun received(): String = input.readText(Charsets.ISO_8859_1)

    override fun close() {
        process.destroy()
        process.waitFor()
        input.delete()
    }
}

fun focusWindow(handle: Long) {
    ProcessBuilder("xdotool", "windowfocus", "--sync", handle.toString()).inheritIO().start().waitFor()
}
