/*
 * Pushes frames to a USB screen device on a background daemon thread. Callers place
 * ScreenStreamerFrame objects in a one-slot queue. The thread takes each frame and sends it,
 * pausing 50 ms between sends: an image frame's pixels are first copied into a shared direct
 * buffer, while a raw frame's own buffer is sent as is. start opens a session and stop ends it,
 * closing the device, clearing the queue and resetting the count. A failed send ends the loop and
 * runs the disconnect handling on the JavaFX thread.
 */
package kr.co.talralix.pdfront

import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue

import javafx.application.Platform
import javafx.scene.image.PixelFormat

import kr.co.talralix.pdfront.nativeinterface.LJJSUSBDeviceScreen

object ScreenStreamer {
    private var device: LJJSUSBDeviceScreen? = null
    private var thread: Thread? = null

    var running = false

    val screenWidth: Int
        get() = device?.screenWidth ?: 0
    val screenHeight: Int
        get() = device?.screenHeight ?: 0
    /**
     * Holds at most one pending frame; when idle, the thread blocks in take, so the interrupt in
     * stop is what wakes it.
     */
    val frameQueue = ArrayBlockingQueue<ScreenStreamerFrame>(1)
    var argbBuffer: ByteBuffer? = null
    var frameCount: Long = 0

    fun start(device: LJJSUSBDeviceScreen) {
        // Closes any earlier device and thread first, waiting up to one second for the old thread to
        // end so that it neither sends on the closed device nor clears the new running flag.
        stop(true)
        this.device = device
        // Four bytes per pixel, so an 800x480 screen gives 1,536,000 bytes; the buffer is
        // allocated once per start and reused for every image frame.
        argbBuffer = ByteBuffer.allocateDirect(device.screenWidth * device.screenHeight * 4)
        running = true

        thread = Thread {
            try {
                while (running && this.device != null) {
                    val frame = frameQueue.take()
                    val image = frame.image
                    val byteBuffer = frame.byteBuffer

                    val r = if (image != null) {
                        // --- ARGB 변환 ---
                        val reader = image.pixelReader
                        val width = image.width.toInt()
                        val height = image.height.toInt()

                        // Writes BGRA bytes with a row stride of width*4, which are then sent
                        // tagged as ARGB8888.
                        reader.getPixels(0, 0, width, height,
                            PixelFormat.getByteBgraInstance(),
                            argbBuffer, width * 4
                        )

                        // --- USB 전송 ---
                        device.sendFrame(argbBuffer, width, height, LJJSUSBDeviceScreen.INPUT_PIXEL_FORMAT_ARGB8888)
                    } else if (byteBuffer != null) {
                        // Sends the raw buffer at the device's full screen size, so it must
                        // already hold a whole frame.
                        device.sendFrame(
                            byteBuffer,
                            device.screenWidth,
                            device.screenHeight,
                            LJJSUSBDeviceScreen.INPUT_PIXEL_FORMAT_ARGB8888   // ← 항상 ARGB_8888 사용
                        )
                    } else {
                        // A frame with neither an image nor a buffer counts as a success and is
                        // counted without sending anything.
                        0
                    }

                    // A nonzero result is the device's error code; throwing sends control to the
                    // generic catch and so to the disconnect path.
                    if (r != 0) {
                        println("Failed to send frame: $r")
                        throw RuntimeException("Failed to send frame: $r")
                    }

                    frameCount++
                    Thread.sleep(50)
                }
            } catch (e: InterruptedException) {
                // expected
            } catch (e: Exception) {
                e.printStackTrace()
                // deviceDisconnected calls stop(true) from the JavaFX thread, which waits for this
                // thread to finish.
                Platform.runLater { SharedData.deviceDisconnected() }
            } finally {
                running = false
            }
        }
        thread!!.isDaemon = true
        thread!!.name = "ScreenStreamerThread"
        thread!!.start()
    }

    fun stop(wait: Boolean) {
        running = false
        thread?.interrupt()
        val t = thread
        // Skipped when called on the streamer thread itself, since joining itself would just wait
        // out the timeout.
        if (wait && t != null && t !== Thread.currentThread()) {
            try {
                t.join(1000)
                if (t.isAlive) {
                    println("ScreenStreamerThread did not stop within timeout")
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt()
            }
        }
        // The device is closed even if the thread outlived the timeout.
        device?.close()
        device = null
        thread = null
        frameCount = 0
        frameQueue.clear()
    }
}
