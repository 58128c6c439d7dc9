/*
 * Holds the screen-facing state and actions for procedure timers, their photos, and the water and
 * busy reminders, built on the application's shared TimerStore, alarms and reminder schedulers.
 * Most actions run through act, which clears the last error and notice, runs the change, and turns
 * any exception's message into the application's runtime error. Callers that need a result capture
 * a flag that is set only once the store change has gone through. Changes that read and then write
 * several parts of the workspace lock on the store, so they work from one consistent state. Photo
 * export, photo deletion, capture saving and timer deletion each publish progress through their
 * own StateFlow and check the others' running flags before they begin.
 */
package cn.minezo.qinghe.timer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TimerViewModel(application: Application) : AndroidViewModel(application) {
    internal val app = application as TimerApplication
    val store: TimerStore = app.store
    val state = store.state
    val alarms = app.alarms
    val waterReminders: WaterReminders get() = app.waterReminders
    val busyReminders: BusyReminders get() = app.busyReminders
    /**
     * In-memory visibility of the reminder guide, kept beside the persisted guideOpen flag; only
     * the open, defer and confirm actions below change it.
     */
    private val guideVisible = MutableStateFlow(false); val reminderGuideVisible = guideVisible.asStateFlow()
    fun openReminderGuide() = act { store.update { it.copy(reminderSetup = it.reminderSetup.copy(guideOpen = true)) }; guideVisible.value = true }
    fun deferReminderGuide() = act { store.update { it.copy(reminderSetup = it.reminderSetup.copy(deferred = true, guideOpen = false)) }; guideVisible.value = false }
    fun dismissReminderCard() = act { store.update { it.copy(reminderSetup = it.reminderSetup.copy(cardDismissed = true)) } }
    /**
     * Steps outside 0..3 fail the require, so act reports the failure and the stored step is left
     * unchanged.
     */
    fun reminderGuideStep(step: Int) = act { require(step in 0..3); store.update { it.copy(reminderSetup = it.reminderSetup.copy(step = step)) } }
    /**
     * The test's scheduled time is recorded as testedAt, and confirmedAt is cleared, so an earlier
     * confirmation no longer counts after a new test.
     */
    fun testReminderFromGuide() = act { alarms.test(); store.update { it.copy(reminderSetup = it.reminderSetup.copy(testedAt = it.reminderTest?.scheduledAt, confirmedAt = null)) } }
    /**
     * Alarm readiness is checked first, then canConfirm runs inside the update against the current
     * test. If either fails, act reports the message, the test alarm is not dismissed and the
     * guide stays visible.
     */
    fun confirmReminderGuide() = act {
        require(alarms.ready()) { "提醒权限已关闭，请重新检查设置" }
        store.update {
            require(it.reminderSetup.canConfirm(it.reminderTest)) { "请先完成本次锁屏测试，再确认实际提醒效果" }
            it.copy(reminderSetup = it.reminderSetup.copy(deferred = true, guideOpen = false, confirmedAt = System.currentTimeMillis()))
        }
        alarms.dismissTest(); guideVisible.value = false
    }
    /**
     * Shared with the application, so errors set by recover, select or any act call all appear
     * here.
     */
    val error = app.runtimeError.asStateFlow()
    internal val selection = MutableStateFlow<String?>(null); val selected = selection.asStateFlow()
    internal val message = MutableStateFlow<String?>(null); val notice = message.asStateFlow()
    internal val exportStatus = MutableStateFlow<PhotoExportProgress?>(null); val photoExport = exportStatus.asStateFlow()
    private val captureStatus = MutableStateFlow<CaptureSaveProgress?>(null); val captureSave = captureStatus.asStateFlow()
    private val captureLock = Mutex()
    /**
     * Checked by exportToAlbum between photos. exportPhotos resets it to false before each run, so
     * a stop request from an earlier run does not end the new one.
     */
    internal val stopExport = AtomicBoolean(false)
    internal val deletionStatus = MutableStateFlow<PhotoDeletionProgress?>(null); val photoDeletion = deletionStatus.asStateFlow()
    internal val timerDeleting = MutableStateFlow(false); val deletingTimer = timerDeleting.asStateFlow()
    private val busyMessage = MutableStateFlow(false); val busyMessageVisible = busyMessage.asStateFlow()
    private val waterRequest = MutableStateFlow(false); val waterRequested = waterRequest.asStateFlow()
    fun deletePhotos(photos: List<ExportPhoto>) {
        // Capture saving is checked first and reported as an error. An empty list, a deletion
        // already running or a timer being deleted make the call return without any message.
        if (captureStatus.value?.running == true) {
            report("照片正在保存，请等保存完成后再删除。")
            return
        }
        if (photos.isEmpty() || deletionStatus.value?.running == true || timerDeleting.value) return
        // Duplicate record and photo pairs are dropped. The id set is what the progress and the
        // pending-delete list track.
        val refs = photos.map { PhotoReference(it.record.id, it.photo.id) }.distinct()
        val ids = refs.map { it.photoId }.toSet()
        // Deleting is refused while an album export is still writing photos.
        if (exportStatus.value?.running == true) {
            deletionStatus.value = PhotoDeletionProgress(ids, running = false, error = "照片正在保存到相册，请等保存结束或停止后续保存后再删除。")
            return
        }
        deletionStatus.value = PhotoDeletionProgress(ids)
        viewModelScope.launch { withContext(Dispatchers.IO) { removePhotos(refs, ids) } }
    }
    fun exportPhotos(photos: List<ExportPhoto>, options: WatermarkOptions) {
        if (exportStatus.value?.running == true || deletionStatus.value?.running == true || timerDeleting.value || photos.isEmpty()) return
        // Photos repeated by id are saved once, so the progress total matches the number of album
        // writes.
        val items = photos.distinctBy { it.photo.id }
        stopExport.set(false)
        exportStatus.value = PhotoExportProgress(items.size)
        viewModelScope.launch { withContext(Dispatchers.IO) { exportToAlbum(items, options) } }
    }
    fun stopPhotoExport() { stopExport.set(true) }
    /**
     * The exception message, or a generic fallback, becomes the runtime error. The notice is
     * cleared before the block runs, so a block that sets message itself must do so after any line
     * that may fail.
     */
    private fun act(block: () -> Unit) {
        try { app.runtimeError.value = null; message.value = null; block() } catch (e: Exception) { app.runtimeError.value = e.message ?: "未能保存，请重试" }
    }
    fun recover() = app.recover()
    fun dismissBusyMessage() { busyMessage.value = false }
    /**
     * Clearing the selection through select also copies the store's read error into the runtime
     * error.
     */
    fun requestWater(showBusyMessage: Boolean = false) {
        select(null)
        val current = store.state.value
        // The busy message is shown only when asked for, when the busy reminder is on and when the
        // user is not off duty right now.
        busyMessage.value = showBusyMessage && current.busyReminder.enabled && !current.isOffDuty(System.currentTimeMillis())
        waterRequest.value = true
    }
    fun consumeWaterRequest() { waterRequest.value = false }
    fun setOffDutyToday(paused: Boolean) = act {
        // Nothing happens when the off-duty state already matches paused. Otherwise both
        // reminders' current notifications are cancelled and both are rescheduled from the new
        // state.
        synchronized(store) {
            val moment = System.currentTimeMillis()
            if (store.state.value.isOffDuty(moment) != paused) {
                store.update { it.setOffDuty(paused, moment) }
                val current = store.state.value
                dismissBusyMessage()
                app.waterReminders.cancelNotification(); app.busyReminders.cancelNotification()
                app.waterReminders.schedule(current.water); app.busyReminders.schedule(current.busyReminder)
            }
        }
    }
    fun configureBusyReminder(enabled: Boolean, morningMinute: Int, afternoonMinute: Int): Boolean {
        return savePersonalSettings(null, enabled, morningMinute, afternoonMinute)
    }
    fun saveWaterSettings(settings: WaterSettings, busyEnabled: Boolean, morningMinute: Int, afternoonMinute: Int): Boolean {
        return savePersonalSettings(settings, busyEnabled, morningMinute, afternoonMinute)
    }
    fun saveWaterSettings(settings: WaterSettings): Boolean {
        // Reads the current busy settings under the store lock and passes them back unchanged, so
        // only the water settings can change. The nested lock in savePersonalSettings is taken by
        // the same thread, which JVM monitors allow.
        synchronized(store) {
            val current = store.state.value.busyReminder
            return savePersonalSettings(settings, current.enabled, current.morningMinute, current.afternoonMinute)
        }
    }
    private fun savePersonalSettings(settings: WaterSettings?, enabled: Boolean, morning: Int, afternoon: Int): Boolean {
        var saved = false
        act {
            synchronized(store) {
                val before = store.state.value
                val moment = System.currentTimeMillis()
                val busy = before.busyReminder.configured(enabled, morning, afternoon, moment)
                // Water is reconfigured only when new settings are given and differ from the
                // stored ones, so saving the same values keeps the existing water state.
                val water = if (settings != null && settings != before.water.settings) before.water.configure(settings, moment) else before.water
                val next = before.copy(water = water, busyReminder = busy).applyOffDuty(moment)
                // The store is written only when something changed. Water notifications are
                // cancelled and rescheduled only when the water state changed, while busy
                // reminders are rescheduled on every successful save.
                if (next != before) store.update { next }
                if (next.water != before.water) { app.waterReminders.cancelNotification(); app.waterReminders.schedule(next.water) }
                if (!enabled) dismissBusyMessage()
                app.busyReminders.schedule(next.busyReminder)
                saved = true
            }
        }
        return saved
    }
    fun drinkWater(ml: Int = state.value.water.settings.cupMl): String? {
        var id: String? = null
        // The new entry's id is taken as the last entry of the transformed water state. A failed
        // change returns null, not that id.
        if (!changeWater { water -> water.drink(System.currentTimeMillis(), ml = ml).also { id = it.entries.last().id } }) return null
        return id
    }
    fun saveWaterEntry(ml: Int, at: Long, id: String? = null): Boolean = changeWater { it.saveEntry(ml, at, System.currentTimeMillis(), id) }
    fun removeWaterEntry(id: String): Boolean = changeWater { it.removeEntry(id, System.currentTimeMillis()) }
    fun pauseWaterToday(paused: Boolean): Boolean = changeWater { it.pauseToday(paused, System.currentTimeMillis()) }
    private fun changeWater(transform: (WaterState) -> WaterState): Boolean {
        var saved = false
        act {
            synchronized(store) {
                // Off-duty rules are applied again after each water change. Any shown water
                // notification is then cancelled and the reminders are reconciled with the updated
                // store.
                store.update { it.copy(water = transform(it.water)).applyOffDuty(System.currentTimeMillis()) }
                saved = true
                app.waterReminders.cancelNotification()
                app.waterReminders.reconcile(store)
            }
        }
        return saved
    }
    fun undoWater(id: String) { changeWater { it.undo(id, System.currentTimeMillis()) } }
    fun setBoardView(view: BoardView) = act { store.update { it.copy(boardView = view) } }
    fun saveAppearance(appearance: TimerAppearance): Boolean { var ok = false; act { store.update { it.copy(appearance = appearance.normalized()) }; ok = true }; return ok }
    /**
     * An id that matches no timer clears the selection. This also replaces the runtime error with
     * the store's read error.
     */
    fun select(id: String?) { selection.value = id?.takeIf { candidate -> state.value.timers.any { it.id == candidate } }; app.runtimeError.value = store.readError }
    fun create(label: String, sites: List<SiteNeedles>, settings: TimerSettings) = act {
        require(label.isNotBlank()) { "请填写床号或患者称呼" }
        val entries = checkedSiteNeedles(sites)
        require(settings.minutes in timerMinuteRange) { "请输入 1～999 的整数分钟" }
        val complete = settings.copy(manipulation = ManipulationMode.NONE)
        // The label is trimmed and cut to 40 characters, and the free-text sites field is left
        // empty because sites come from the checked needle entries.
        val timer = ProcedureTimer(label = label.trim().take(40), sites = "", settings = complete, createdAt = System.currentTimeMillis(), siteNeedles = entries)
        // The settings used, with manipulation set to NONE, are also stored as the workspace
        // default for the next timer.
        store.update { it.copy(timers = it.timers + timer, settings = complete) }
        selection.value = timer.id
    }
    fun start(id: String, skipBefore: Boolean = false) = act {
        require(alarms.ready()) { "请先开启通知和准时提醒，再开始计时" }
        val now = app.readClock()
        // With skipBefore, the before photo is skipped first and the timer then starts at the
        // application clock time. The started timer's alarms are then reconciled at that same
        // time.
        store.change(id) { (if (skipBefore) it.skipPhoto(PhotoMoment.BEFORE) else it).start(now) }
        alarms.reconcile(state.value.timers.first { it.id == id }, now)
    }
    fun silence(id: String, event: String) = act { store.change(id) { it.copy(muted = it.muted + event) }; alarms.cancel(id, event) }
    fun finish(id: String): Boolean {
        var saved = false
        act {
            val now = app.readClock()
            // saved is set before the alarms are reconciled, so finish returns true even if the
            // reconcile step fails and act reports that error.
            store.change(id) { it.completeRemoval(now) }
            saved = true
            alarms.reconcile(state.value.timers.first { it.id == id }, now)
        }
        return saved
    }
    private fun startAfterPhoto(timer: ProcedureTimer, moment: PhotoMoment): ProcedureTimer {
        // Only a timer still in PREPARE whose before photo is being saved or skipped needs alarm
        // readiness, because that is the case in which startAfterBeforePhoto can start the timer.
        if (timer.phase == Phase.PREPARE && moment == PhotoMoment.BEFORE) require(alarms.ready()) { "请先开启通知和准时提醒，再保存或跳过针前照以开始计时" }
        return timer.startAfterBeforePhoto(moment, app.readClock())
    }
    fun skipPhoto(id: String, moment: PhotoMoment): Boolean {
        var saved = false
        act { synchronized(store) { store.change(id) { it.skipPhoto(moment).let { skipped -> startAfterPhoto(skipped, moment) } }; saved = true; alarms.reconcile(state.value.timers.first { it.id == id }, app.readClock()) } }
        return saved
    }
    private fun persistPhoto(id: String, moment: PhotoMoment, photo: File): ExportPhoto? {
        var saved: ExportPhoto? = null
        // The store adds the photo and lets startAfterPhoto advance the timer in the same step.
        // The result pairs the updated timer with the new record, and it stays null if anything
        // failed inside act.
        act { synchronized(store) { val record = store.addPhoto(id, moment, photo, System.currentTimeMillis()) { timer -> startAfterPhoto(timer, moment) }; val timer = state.value.timers.first { it.id == id }; saved = ExportPhoto(timer, record); alarms.reconcile(timer, app.readClock()) } }
        return saved
    }
    fun addPhoto(id: String, moment: PhotoMoment, file: File): Boolean = persistPhoto(id, moment, file) != null
    // Runs on IO and is not cancellable, so a started save always finishes.
    suspend fun saveCapturedPhoto(id: String, moment: PhotoMoment, file: File, options: CaptureSaveOptions = CaptureSaveOptions()): Boolean = withContext(Dispatchers.IO + NonCancellable) {
        // The lock lets one capture save run at a time, so captureStatus always describes a single
        // save.
        captureLock.withLock {
            captureStatus.value = CaptureSaveProgress(id, options.toAlbum)
            val saved = persistPhoto(id, moment, file)
            if (saved == null) {
                // act has already put the failure message into the runtime error, and that message
                // is copied into the capture status.
                captureStatus.value = captureStatus.value!!.copy(running = false, error = error.value)
                return@withLock false
            }
            var status = captureStatus.value!!.copy(photoId = saved.photo.id)
            captureStatus.value = status
            // Once the photo is stored, the method returns true even when the album copy fails.
            // The album failure is kept only in the status error, and a SecurityException is
            // reported as the missing-permission message.
            if (options.toAlbum) {
                status = try {
                    check(canSavePhotoToAlbum(app)) { "未获得相册写入权限" }
                    PhotoAlbumExporter(app, store).save(saved, WatermarkOptions(options.watermark)).let { uri -> status.copy(albumUri = uri.toString()) }
                } catch (failure: Exception) {
                    status.copy(error = (failure as? SecurityException)?.let { "未获得相册写入权限" } ?: failure.message ?: "相册保存失败，请检查存储空间")
                }
            }
            captureStatus.value = status.copy(running = false)
            true
        }
    }
    fun extend(id: String, minutes: Int): Boolean {
        var saved = false
        act {
            synchronized(store) {
                require(alarms.ready()) { "请先开启通知和准时提醒，再延长计时" }
                val now = app.readClock()
                store.change(id) { it.extend(minutes, now) }
                saved = true
                // The old removal alarm is cancelled before reconcile schedules it for the
                // extended end time. The notice is set last, after act has cleared the previous
                // one.
                alarms.cancel(id, "remove")
                alarms.reconcile(state.value.timers.first { it.id == id }, now)
                message.value = "已延长 $minutes 分钟，起针提醒已更新"
            }
        }
        return saved
    }
    fun edit(id: String, sites: List<SiteNeedles>): Boolean {
        var saved = false
        // The site list is checked before the store is touched, and only active timers accept new
        // entries.
        act { val entries = checkedSiteNeedles(sites); store.change(id) { check(it.active) { "已结束的记录不能修改部位和针数" }; it.withSiteNeedles(entries) }; saved = true }
        return saved
    }
    /**
     * The check lets only a timer still in PREPARE become CANCELLED, with finishedAt set to the
     * current time.
     */
    fun cancelPreparation(id: String) = act { store.change(id) { check(it.phase == Phase.PREPARE); it.copy(phase = Phase.CANCELLED, finishedAt = System.currentTimeMillis()) }; selection.value = null }
    fun delete(id: String) = act {
        // A repeated delete while one is running returns quietly. timerDeleting is set before
        // launching so the photo actions above refuse to start meanwhile.
        if (timerDeleting.value) return@act
        check(captureStatus.value?.running != true) { "照片正在保存，请等保存完成后再删除。" }
        check(exportStatus.value?.running != true && deletionStatus.value?.running != true) { "请等照片保存或删除结束后，再删除记录。" }
        timerDeleting.value = true
        viewModelScope.launch { removeTimerRecords(id) }
    }
    fun testReminder() = act { alarms.test(); message.value = "10 秒后提醒测试，可锁屏检查声音和振动" }
    fun report(text: String) { app.runtimeError.value = text }
    /**
     * The record leaves the workspace together with its alarm keys and photo ids as pending
     * deletes, which clearPendingDeletes works off; what fails stays for the next recover.
     */
    private suspend fun removeTimerRecords(id: String) {
        withContext(Dispatchers.IO) {
            act {
                synchronized(store) {
                    store.update { workspace ->
                        val timer = workspace.timers.firstOrNull { it.id == id } ?: return@update workspace
                        workspace.copy(
                            timers = workspace.timers - timer,
                            pendingAlarmDeletes = workspace.pendingAlarmDeletes + (id to timer.alarmKeys()),
                            pendingPhotoDeletes = workspace.pendingPhotoDeletes + timer.photos.map { it.id },
                        )
                    }
                    app.clearPendingDeletes()
                }
            }
        }
        // This runs even when act caught an error, so the deleting flag is never left set after a
        // failed delete.
        timerDeleting.value = false
        if (selection.value == id) selection.value = null
    }
    internal fun removePhotos(refs: List<PhotoReference>, ids: Set<String>) {
        deletionStatus.value = try {
            var deleted = 0
            synchronized(store) {
                store.update { workspace ->
                    val timers = workspace.timers.map { timer ->
                        val own = refs.filter { it.recordId == timer.id }.map { it.photoId }.toSet()
                        // deleted counts the photos that were actually removed from each timer.
                        // For example, a timer with 4 photos, 2 of them listed, adds 2.
                        timer.withoutPhotos(own).also { deleted += timer.photos.size - it.photos.size }
                    }
                    // Every requested id is queued for file removal, including ids that matched no
                    // photo in any timer.
                    workspace.copy(timers = timers, pendingPhotoDeletes = workspace.pendingPhotoDeletes + ids)
                }
                app.clearPendingDeletes()
            }
            // pendingFiles counts the ids still queued after clearPendingDeletes. For example, 3
            // ids with 2 files removed gives 1.
            PhotoDeletionProgress(ids, running = false, deleted = deleted, pendingFiles = ids.count { it in store.state.value.pendingPhotoDeletes })
        } catch (failure: Exception) {
            PhotoDeletionProgress(ids, running = false, error = failure.message ?: "照片未能删除，请重试")
        }
    }
    /**
     * Saves one photo after another; a stop request ends the export before the next photo.
     */
    private suspend fun exportToAlbum(items: List<ExportPhoto>, options: WatermarkOptions) {
        val exporter = PhotoAlbumExporter(app, store)
        var progress = PhotoExportProgress(items.size)
        for (item in items) {
            if (stopExport.get()) {
                progress = progress.copy(stopped = true)
                break
            }
            progress = try {
                val uri = exporter.save(item, options)
                // Progress is published after each photo, so the screen sees processed rise from 1
                // up to the item count.
                progress.copy(processed = progress.processed + 1, saved = progress.saved + ExportedPhoto(item.photo.id, uri.toString()))
            } catch (failure: Exception) {
                // Coroutine cancellation is passed on and is not recorded as a failed photo. On
                // the JVM, kotlinx's CancellationException is this same class.
                if (failure is CancellationException) throw failure
                progress.copy(processed = progress.processed + 1, failed = progress.failed + ExportFailure(item.photo.id, failure.message ?: "相册保存失败，请检查存储空间"))
            }
            exportStatus.value = progress
        }
        // After a stop at the third of five photos, the final status shows processed 2, stopped
        // true and running false.
        exportStatus.value = progress.copy(running = false)
    }
}
