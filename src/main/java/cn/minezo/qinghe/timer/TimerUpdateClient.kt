/*
 * Fetches update metadata and downloads a verified package file, running both network calls on the
 * IO dispatcher. Each request is passed to the active callback before it executes and null is
 * passed once it ends, so whoever holds that callback can see or cancel the call in flight. check
 * reads a bounded body, decodes it with timerJson and passes the result through
 * validateTimerRelease. download streams the named package into a temporary part file, verifies
 * its size and digest, and only then renames it to an apk.
 */
package cn.minezo.qinghe.timer

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal class TimerUpdateClient(
    private val client: OkHttpClient = updateHttpClient(),
    private val active: (Call?) -> Unit = {},
) {
    suspend fun check(address: String, packageName: String, sdk: Int): TimerRelease {
        return withContext(Dispatchers.IO) {
            // The 20-second OkHttp call timeout covers the whole request including reading the
            // body; download sets no such per-call limit.
            val call = client.newCall(
                Request.Builder()
                    .url(updateAddress(address))
                    .header("Cache-Control", "no-cache")
                    .build(),
            ).apply { timeout().timeout(20, TimeUnit.SECONDS) }
            active(call)
            try {
                call.execute().use { response ->
                    currentCoroutineContext().ensureActive()
                    if (!response.isSuccessful) {
                        error("暂时连接不上更新服务（${response.code}），请稍后重试")
                    }
                    // The release description is read up to 64 KiB, so an oversized body cannot
                    // exhaust memory before it is parsed.
                    val bytes = response.body?.byteStream()?.use { it.readNBytesCompat(64 * 1024) }
                        ?: error("更新说明为空")
                    currentCoroutineContext().ensureActive()
                    // Any decoding failure is replaced with one user-facing message, so parser
                    // details never reach the screen.
                    val release = runCatching {
                        timerJson.decodeFromString<TimerRelease>(bytes.decodeToString())
                    }.getOrElse { error("更新服务未返回有效版本信息，请稍后重试或检查更新来源") }
                    validateTimerRelease(release, packageName, sdk)
                }
            } finally {
                active(null)
            }
        }
    }

    suspend fun download(
        address: String,
        release: TimerRelease,
        directory: File,
        progress: (Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val endpoint = updateAddress(address)
        // Only a single segment of letters, digits, underscore or hyphen ending in .apk passes,
        // e.g. "timer_2.apk"; "../x.apk" or "a/b.apk" are rejected before resolving against the
        // endpoint.
        require(release.apkPath.matches(Regex("[a-zA-Z0-9_-]+\\.apk")))
        require(release.size in 1..128L * 1024 * 1024)
        val download = endpoint.resolve(release.apkPath) ?: error("下载地址无效")
        // Even after the name check, the resolved address must stay on the same host and port over
        // HTTPS.
        check(download.host == endpoint.host && download.port == endpoint.port && download.isHttps)
        if (!directory.isDirectory && !directory.mkdirs()) error("无法准备更新目录")
        val temp = File.createTempFile("update-", ".part", directory)
        // The final name reuses the unique temp name, e.g. "update-123.part" becomes
        // "update-123.apk", so parallel downloads do not collide.
        val finished = File(directory, temp.nameWithoutExtension + ".apk")
        val call = client.newCall(
            Request.Builder()
                .url(download)
                .header("Cache-Control", "no-cache")
                .build(),
        )
        active(call)
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) error("下载服务暂时不可用，请稍后重新下载")
                val body = response.body ?: error("更新包为空")
                // A length of -1 means unknown; the size check in the read loop still bounds the stream.
                if (body.contentLength() != -1L && body.contentLength() != release.size) {
                    throw IllegalArgumentException("安装包大小不符，请重新检测更新")
                }
                var received = 0L
                var reported = 0L
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            received += read
                            require(received <= release.size) { "安装包超出声明大小" }
                            output.write(buffer, 0, read)
                            // Progress fires every 256 KiB and on the last byte; with 64 KiB reads
                            // and a 600 KiB package it reports 256, 512 and 600 KiB.
                            if (received - reported >= 256 * 1024 || received == release.size) {
                                progress(received)
                                reported = received
                            }
                        }
                    }
                }
                // A case-insensitive digest match is required in addition to the exact byte count.
                check(received == release.size && temp.sha256().equals(release.sha256, true)) {
                    "安装包校验失败，请重新检测并下载"
                }
                currentCoroutineContext().ensureActive()
                if (!temp.renameTo(finished)) error("无法保存更新包")
            }
        } catch (error: Throwable) {
            // Any failure, including cancellation, removes a renamed apk so no unverified or
            // partial file is left behind.
            finished.delete()
            throw error
        } finally {
            // Runs on success too; after a successful rename the part file no longer exists, so
            // this delete has nothing to remove.
            temp.delete()
            active(null)
        }
        finished
    }
}
