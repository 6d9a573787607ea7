/*
 * Serializable settings holding one serial string, lastSerial, with a default.
 */
package kr.co.talralix.pdfront

import kotlinx.serialization.Serializable

@Serializable
data class DeviceConfig(
    val lastSerial: String = "",
)
