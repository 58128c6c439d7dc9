package cn.minezo.qinghe.timer

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The workspace as one JSON file in the app's files dir, photos beside it. Writes replace the file
 * atomically under this store's monitor; a file that cannot be read is left untouched and writes
 * are refused while that stands.
 */
class TimerStore(private val directory: File) {
    private val file = File(directory, "workspace.json")
    private val photos = File(directory, "photos")

    var readError: String? = null
        private set

    private val mutable = MutableStateFlow(read())
    val state: StateFlow<TimerWorkspace> = mutable.asStateFlow()

    private fun read(): TimerWorkspace {
        if (!file.exists()) return TimerWorkspace()
        return try {
            timerJson.decodeFromString<TimerWorkspace>(file.readText())
        } catch (_: Exception) {
            readError = "本机记录无法读取，已暂停保存以免覆盖，请勿清除应用数据"
            TimerWorkspace()
        }
    }

    fun update(transform: (TimerWorkspace) -> TimerWorkspace): Unit = synchronized(this) {
        readError?.let { error(it) }
        val current = mutable.value
        val next = transform(current)
        if (next == current) return
        directory.mkdirs()
        val temporary = File(directory, "${file.name}.tmp")
        temporary.writeText(timerJson.encodeToString(TimerWorkspace.serializer(), next))
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        mutable.value = next
    }

    fun change(id: String, transform: (ProcedureTimer) -> ProcedureTimer) = update { workspace ->
        require(workspace.timers.any { it.id == id }) { "这条记录已删除" }
        workspace.copy(timers = workspace.timers.map { if (it.id == id) transform(it) else it })
    }

    /**
     * Keeps a copy of the captured file, so the caller may delete its own.
     */
    fun addPhoto(
        id: String,
        moment: PhotoMoment,
        file: File,
        takenAt: Long,
        transform: (ProcedureTimer) -> ProcedureTimer,
    ): TimerPhoto = synchronized(this) {
        val photo = TimerPhoto(moment = moment, takenAt = takenAt, zoneId = ZoneId.systemDefault().id)
        val target = photoFile(photo.id)
        photos.mkdirs()
        file.copyTo(target, overwrite = true)
        try {
            change(id) { transform(it.savePhoto(photo)) }
        } catch (error: Exception) {
            target.delete()
            throw error
        }
        photo
    }

    fun photo(id: String): ByteArray = photoFile(id).readBytes()

    internal fun photoFile(id: String) = File(photos, "$id.jpg")
}
