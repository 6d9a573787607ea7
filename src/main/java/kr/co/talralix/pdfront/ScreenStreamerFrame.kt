/*
 * Carries either a JavaFX image or a raw pixel buffer.
 */
package kr.co.talralix.pdfront

import java.nio.ByteBuffer

import javafx.scene.image.Image

class ScreenStreamerFrame(var image: Image?, var byteBuffer: ByteBuffer?)
