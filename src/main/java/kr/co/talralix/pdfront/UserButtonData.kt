/*
 * Describes a serializable, editable user button: label, hotkey, size, font size and colors,
 * defaulting to black text on gray.
 */
package kr.co.talralix.pdfront

import kotlinx.serialization.Serializable

@Serializable
data class UserButtonData(
    var name: String,
    var hotkey: Hotkey,
    var width: Double,
    var height: Double,
    var fontSize: Double,
    var fontColor: String = "#000000",
    var color: String = "#888888",
) {
    /**
     * Overwrites every property in place, so existing references to this instance see other's
     * values.
     */
    fun copyFrom(other: UserButtonData) {
        name = other.name
        hotkey = other.hotkey
        width = other.width
        height = other.height
        fontSize = other.fontSize
        fontColor = other.fontColor
        color = other.color
    }
}
