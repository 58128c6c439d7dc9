/*
 * Runs an in-app update flow: check fetches release metadata through the injectable checkRelease,
 * download fetches the package, and installIntent verifies the downloaded file before building an
 * install intent. All progress is published as one TimerUpdateState through a StateFlow. A
 * sequence counter is bumped by check, download and cancel, and each launched job receives the new
 * value as its serial. The active OkHttp Call is kept so that cancel and onCleared can abort it.
 * Verification compares size, SHA-256, package identity, version, minSdk and signer certificate
 * digests with the release and the installed app.
 */
package cn.minezo.qinghe.timer

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call

class TimerUpdateViewModel @JvmOverloads constructor(
    application: Application,
    internal val checkRelease: suspend (String, (Call?) -> Unit) -> TimerRelease = { address, active ->
        TimerUpdateClient(active = active).check(address, application.packageName, Build.VERSION.SDK_INT)
    },
    private val elapsedTime: () -> Long = SystemClock::elapsedRealtime,
) : AndroidViewModel(application) {

    internal val app = application as TimerApplication

    internal val mutable = MutableStateFlow(TimerUpdateState())

    val state = mutable.asStateFlow()

    private var job: Job? = null

    // getAndSet(null) in cancel and onCleared hands the stored Call to exactly one of them, so it
    // is cancelled at most once.
    internal val call = AtomicReference<Call?>(null)

    internal val directory = File(app.cacheDir, "updates")

    // Version codes whose automatic prompt was dismissed, kept in insertion order.
    internal val dismissedVersions = linkedSetOf<Long>()

    private var lastAutomaticCheck: Long? = null

    // A later increment leaves a running job's serial unequal to the current sequence.
    @Volatile
    internal var sequence = 0

    init {
        // 启动时清理遗留的安装包
        directory.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }

    fun checkAutomatically() {
        val current = mutable.value
        // Skips the check while work is running or while a downloaded package is waiting to be
        // installed.
        if (current.busy || current.apk != null) return
        val now = elapsedTime()
        val last = lastAutomaticCheck
        // Throttles automatic checks to one per 900_000 ms (15 minutes): last 1_000_000 and now
        // 1_800_000 gives 800_000, so it returns. The timestamp is stored before checking, so an
        // invalid address still uses up the window.
        if (last != null && now - last < 900_000L) return
        lastAutomaticCheck = now
        val url = preferredUpdateAddress(app.store.state.value.updateUrl)
        check(url, automatic = true)
    }

    fun dismissAutomaticPrompt() {
        // Records the prompted version code before the prompt is cleared.
        mutable.value.automaticPrompt?.let { dismissedVersions += it.versionCode }
        mutable.value = mutable.value.copy(automaticPrompt = null)
    }

    fun check(address: String) {
        check(address, automatic = false)
    }

    private fun check(address: String, automatic: Boolean) {
        if (mutable.value.busy) return
        if (!automatic) dismissAutomaticPrompt()
        val previous = mutable.value
        // An invalid address returns before any state changes; a manual check shows the error, and
        // an automatic check stays silent.
        val normalized = runCatching { updateAddress(address).toString() }.getOrElse {
            if (!automatic) fail(it.message ?: "地址无效")
            return
        }
        // The fresh state below drops the old package reference, so the file is deleted first.
        previous.apk?.delete()
        val serial = ++sequence
        mutable.value = TimerUpdateState(
            busy = true,
            source = normalized,
            message = if (automatic) null else "正在检测更新…",
        )
        job = viewModelScope.launch(block = TimerUpdateViewModelCheckClosure(automatic, this, normalized, serial, previous))
    }

    fun download() {
        val previous = mutable.value
        val release = previous.release ?: return
        if (previous.busy) return
        val serial = ++sequence
        // Keeps the release from the earlier check but resets the progress, the package and any
        // error.
        mutable.value = previous.copy(busy = true, downloading = true, received = 0, apk = null, message = "正在下载…", error = null)
        job = viewModelScope.launch(block = TimerUpdateViewModelDownloadClosure(previous, release, this, serial))
    }

    suspend fun installIntent(): Intent? {
        val current = mutable.value
        val file = current.apk ?: return null
        val release = current.release ?: return null
        return try {
            // Checked both before and after verification, because verification suspends on IO and
            // a timer may start meanwhile.
            if (app.store.state.value.timers.any { it.phase == Phase.RUNNING }) {
                error("请先完成正在留针的计时，再安装更新")
            }
            withContext(Dispatchers.IO) { verifyTimerApk(app, file, release) }
            if (app.store.state.value.timers.any { it.phase == Phase.RUNNING }) {
                error("请先完成正在留针的计时，再安装更新")
            }
            timerInstallIntent(app, file)
        } catch (failure: Exception) {
            // Rethrown so that coroutine cancellation propagates instead of being shown as an
            // install failure.
            if (failure is CancellationException) throw failure
            fail(failure.message ?: "安装失败，请重试")
            null
        }
    }

    fun cancel() {
        // Increments before cancelling, so the serial held by a running job is already stale.
        sequence += 1
        job?.cancel()
        call.getAndSet(null)?.cancel()
        mutable.value = mutable.value.copy(busy = false, downloading = false, message = "已停止，可重新检测或下载。", error = null)
    }

    fun fail(text: String) {
        mutable.value = mutable.value.copy(busy = false, downloading = false, message = null, error = text)
    }

    internal fun networkError(failure: Exception): String {
        return when (failure) {
            is SSLException -> "更新地址的安全连接验证失败，请核对地址"
            is IOException -> "暂时连接不上更新服务，请检查网络，或切换 Wi-Fi / 移动网络后重试"
            else -> failure.message ?: "更新失败，请重试"
        }
    }

    override fun onCleared() {
        // Aborts the network request; super.onCleared cancels the viewModelScope jobs.
        call.getAndSet(null)?.cancel()
        super.onCleared()
    }
}

fun verifyTimerApk(context: Context, file: File, release: TimerRelease) {
    // Checks the cheap existence and size first; the hash is compared case-insensitively.
    check(
        file.isFile &&
            file.length() == release.size &&
            file.sha256().equals(release.sha256, true)
    ) { "安装包已损坏，请重新下载" }
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }
    val packageManager = context.packageManager
    val archive = checkNotNull(
        packageManager.getPackageArchiveInfo(file.absolutePath, flags)
    ) { "无法识别安装包" }
    val installed = packageManager.getPackageInfo(context.packageName, flags)
    val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        archive.longVersionCode
    } else {
        @Suppress("DEPRECATION") archive.versionCode.toLong()
    }
    check(
        archive.packageName == context.packageName &&
            archive.packageName == release.applicationId &&
            archiveCode == release.versionCode &&
            archive.versionName == release.versionName
    ) { "安装包与版本说明不一致" }
    // The archive's minSdk must equal the release's minSdk, which must not exceed the device SDK
    // level.
    val minSdk = archive.applicationInfo?.minSdkVersion
    check(minSdk == release.minSdk && release.minSdk <= Build.VERSION.SDK_INT) {
        "安装包不支持当前系统"
    }
    // The archive must be signed by exactly the same certificates as the installed app.
    val current = signerDigests(installed)
    // Requiring a non-empty set stops an empty archive signer set from matching an empty installed
    // one.
    check(current.isNotEmpty() && signerDigests(archive) == current) {
        "安装包签名不匹配，已阻止安装"
    }
}

@Suppress("DEPRECATION")
private fun signerDigests(info: PackageInfo): Set<String> {
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.apkContentsSigners.orEmpty()
    } else {
        info.signatures.orEmpty()
    }
    // Each certificate is hashed to lowercase hex; comparing sets ignores order and duplicates.
    return signatures.map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }.toSet()
}

fun timerInstallIntent(context: Context, file: File): Intent =
    Intent(Intent.ACTION_VIEW).apply {
        // The content URI authority is the package name plus ".updates", and the read grant lets
        // the installer open it.
        setDataAndType(
            FileProvider.getUriForFile(context, "${context.packageName}.updates", file),
            "application/vnd.android.package-archive"
        )
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
