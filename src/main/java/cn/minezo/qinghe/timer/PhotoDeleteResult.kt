package cn.minezo.qinghe.timer

data class PhotoDeleteResult(val deleted: Int, val pendingFiles: Int)
