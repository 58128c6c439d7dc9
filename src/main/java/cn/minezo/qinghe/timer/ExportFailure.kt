package cn.minezo.qinghe.timer

/**
 * A photo that could not be saved to the album, with the reason shown to the user.
 */
data class ExportFailure(val photoId: String, val reason: String)
