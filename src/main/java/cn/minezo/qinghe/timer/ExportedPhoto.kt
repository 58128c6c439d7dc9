/*
 * Holds a photo id together with a URI, both as plain strings.
 */
package cn.minezo.qinghe.timer

data class ExportedPhoto(
    val photoId: String,
    val uri: String,
)
