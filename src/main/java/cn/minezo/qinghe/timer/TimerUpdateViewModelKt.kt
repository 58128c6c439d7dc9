@file:JvmName("TimerUpdateViewModelKt")

package cn.minezo.qinghe.timer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest

/**
 * Throws IllegalStateException on the first failed check; size and SHA-256 are compared before the
 * archive is parsed.
 */
fun verifyTimerApk(context: Context, file: File, release: TimerRelease) {
    check(
        file.isFile &&
            file.length() == release.size &&
            file.sha256().equals(release.sha256, true)
    ) { "安装包已损坏，请重新下载" }
    // API 28 and later read signing certificates; older releases fall back to the deprecated
    // signatures field.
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
    val minSdk = archive.applicationInfo?.minSdkVersion
    // The declared minSdk must match exactly, and the running system must meet it.
    check(minSdk == release.minSdk && release.minSdk <= Build.VERSION.SDK_INT) {
        "安装包不支持当前系统"
    }
    // The archive must be signed by exactly the same certificates as the installed app.
    val current = verifyTimerApkSigners(installed)
    // An empty installed set fails, so two empty sets never count as a match.
    check(current.isNotEmpty() && verifyTimerApkSigners(archive) == current) {
        "安装包签名不匹配，已阻止安装"
    }
}

@Suppress("DEPRECATION")
private fun verifyTimerApkSigners(info: PackageInfo): Set<String> {
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.apkContentsSigners.orEmpty()
    } else {
        info.signatures.orEmpty()
    }
    // Each certificate becomes a lowercase hex SHA-256 string; comparing sets ignores order and
    // duplicates.
    return signatures.map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }.toSet()
}

fun timerInstallIntent(context: Context, file: File): Intent =
    Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(
            FileProvider.getUriForFile(context, "${context.packageName}.updates", file),
            "application/vnd.android.package-archive"
        )
        // The viewer needs read permission on the content URI; the authority is the package name
        // plus ".updates".
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
