package cn.minezo.qinghe.timer

/**
 * What the camera screen's save does beside keeping the photo in the app.
 */
data class CaptureSaveOptions(val toAlbum: Boolean = false, val watermark: Boolean = true)
