/*
 * Forwards bytes written to this stream as text to PaneLog.
 */
package kr.co.talralix.pdfront

import java.io.OutputStream

class PaneLogOutputStream(private val paneLog: PaneLog) : OutputStream() {
    /**
     * Each byte becomes one char by its numeric value.
     */
    override fun write(b: Int) {
        paneLog.appendText(b.toChar().toString())
    }

    // 그냥 바로 실행
    override fun write(b: ByteArray, off: Int, len: Int) {
        // Decodes the slice as UTF-8 and appends it at once.
        paneLog.appendText(String(b, off, len, Charsets.UTF_8))
    }

}
