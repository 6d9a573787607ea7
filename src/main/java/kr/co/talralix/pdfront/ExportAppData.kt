/*
 * Serializable pairing of a class name with the user buttons stored under it.
 */
package kr.co.talralix.pdfront

import kotlinx.serialization.Serializable

@Serializable
data class ExportAppData(
    val className: String,
    val buttons: List<UserButtonData>,
)
