/*
 * Serializable record pairing a target application's identifiers and icon hash with its mutable
 * list of user buttons.
 */
package kr.co.talralix.pdfront

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, and iconHash and checkIconHash stay mutable
 * afterwards.
 */
@Serializable
data class TargetAppData(
    val className: String,
    val exePath: String,
    var iconHash: Long,
    var checkIconHash: Boolean = false,
    val buttons: MutableList<UserButtonData> = mutableListOf()
)
