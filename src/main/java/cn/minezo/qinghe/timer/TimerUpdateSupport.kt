package cn.minezo.qinghe.timer

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

fun updateHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

/**
 * The trimmed address as a URL; only HTTPS is accepted.
 */
fun updateAddress(address: String): HttpUrl {
    val url = address.trim().toHttpUrlOrNull() ?: throw IllegalArgumentException("更新地址格式不正确，请填写完整的 https:// 地址")
    require(url.isHttps) { "更新地址必须使用 https:// 安全连接" }
    return url
}

fun preferredUpdateAddress(saved: String): String = saved.ifBlank { "https://updates.example/latest.json" }

/**
 * Accepts a release only for this package and a system it can run on, with every field in the
 * shape the download relies on.
 */
fun validateTimerRelease(release: TimerRelease, packageName: String, sdk: Int): TimerRelease {
    require(release.applicationId == packageName) { "更新信息不属于本应用，请检查更新来源" }
    require(release.minSdk in 1..sdk) { "新版本需要更高的安卓版本，当前系统无法安装" }
    require(
        release.versionCode > 0 &&
            release.versionName.isNotBlank() && release.versionName.length <= 64 &&
            release.apkPath.matches(Regex("[a-zA-Z0-9_-]+\\.apk")) &&
            release.sha256.matches(Regex("[0-9a-fA-F]{64}")) &&
            release.size in 1..128L * 1024 * 1024 &&
            release.notes.length <= 4000
    ) { "更新服务返回的版本信息不完整，请稍后重试" }
    return release
}

/**
 * Reads at most limit bytes, as InputStream.readNBytes(limit) does on newer systems.
 */
fun InputStream.readNBytesCompat(limit: Int): ByteArray {
    val buffer = ByteArray(limit)
    var filled = 0
    while (filled < limit) {
        val read = read(buffer, filled, limit - filled)
        if (read < 0) break
        filled += read
    }
    return buffer.copyOf(filled)
}

/**
 * Lowercase hex SHA-256 of the file's content.
 */
fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
