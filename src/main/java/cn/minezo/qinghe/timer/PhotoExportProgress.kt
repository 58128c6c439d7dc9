/*
 * Immutable snapshot of a photo export's progress, with its saved and failed items and its running
 * and stopped flags.
 */
package cn.minezo.qinghe.timer

data class PhotoExportProgress(
    val total: Int,
    val processed: Int = 0,
    val saved: List<ExportedPhoto> = emptyList(),
    val failed: List<ExportFailure> = emptyList(),
    val running: Boolean = true,
    val stopped: Boolean = false
) {
    /**
     * While running, shows processed of total; once finished, shows the saved count, then
     * failures, then total minus processed as unsaved if stopped early.
     */
    val description: String
        get() = if (running) "正在保存 $processed / $total 张" else "已保存 ${saved.size} 张" +
            (if (failed.isNotEmpty()) "，${failed.size} 张失败" else "") +
            (if (stopped && processed < total) "，${total - processed} 张未保存" else "")
}
