/*
 * Serializable settings with a default for every field, so missing JSON keys decode to these
 * values.
 */
package kr.co.talralix.pdfront

import kotlinx.serialization.Serializable

@Serializable
data class AppConfigData(
    var language: String = "ko", // "ko" or "en"
    var debugWindow: Boolean = false,
    var backlightBrightNess: Int = 100,
    val targetApps: MutableList<TargetAppData> = mutableListOf(),
    val device: DeviceConfig = DeviceConfig()
)
