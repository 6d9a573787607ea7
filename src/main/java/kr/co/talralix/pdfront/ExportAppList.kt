/*
 * Serializable wrapper that holds a list of ExportAppData entries as one object.
 */
package kr.co.talralix.pdfront

import kotlinx.serialization.Serializable

@Serializable
data class ExportAppList(
    val apps: List<ExportAppData>,
)
