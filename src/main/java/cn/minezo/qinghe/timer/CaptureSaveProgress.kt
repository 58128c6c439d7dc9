package cn.minezo.qinghe.timer

/**
 * A captured photo being saved; photoId is set once the record holds it, albumUri once the album
 * copy exists.
 */
data class CaptureSaveProgress(
    val timerId: String,
    val toAlbum: Boolean,
    val running: Boolean = true,
    val photoId: String? = null,
    val albumUri: String? = null,
    val error: String? = null,
)
