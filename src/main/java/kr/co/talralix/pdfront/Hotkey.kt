/*
 * Serializable key combination made of four modifier flags and the JavaFX key code pressed with
 * them.
 */
package kr.co.talralix.pdfront

import javafx.scene.input.KeyCode
import kotlinx.serialization.Serializable

@Serializable
data class Hotkey(
    val ctrl: Boolean,
    val shift: Boolean,
    val alt: Boolean,
    val meta: Boolean,
    val code: KeyCode
)
