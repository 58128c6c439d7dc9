package cn.minezo.qinghe.timer

/**
 * A photo deletion for one selection; pendingFiles counts files left for a later cleanup.
 */
data class PhotoDeletionProgress(
    val photoIds: Set<String>,
    val running: Boolean = true,
    val error: String? = null,
    val deleted: Int = 0,
    val pendingFiles: Int = 0,
)
