/*
 * Checks the update rules against a local server rule. Addresses must be full https URLs, and a
 * release must belong to this package, fit the SDK level passed in and name a plain apk path. A
 * download must match the release's declared size and SHA-256.
 */
package cn.minezo.qinghe.timer

import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test

class TimerUpdateRulesTest {
    @get:Rule val server = LocalUpdateServer()

    /**
     * Returns the message of the expected RuntimeException, and fails the test if nothing is
     * thrown.
     */
    private fun refusal(block: () -> Unit) = assertThrows(RuntimeException::class.java, block).message

    @Test
    fun addressesAndReleasesOutOfShapeAreRefused() {
        assertEquals("更新地址必须使用 https:// 安全连接", refusal { updateAddress("http://localhost/latest.json") })
        assertEquals("更新地址格式不正确，请填写完整的 https:// 地址", refusal { updateAddress("最新版本") })
        val good = release(18, ByteArray(10))
        // 35 is the SDK level the release is checked against, so minSdk 36 is refused.
        fun validate(release: TimerRelease, packageName: String = "cn.minezo.qinghe.timer") = refusal { validateTimerRelease(release, packageName, 35) }
        assertEquals("更新信息不属于本应用，请检查更新来源", validate(good, "cn.other"))
        assertEquals("新版本需要更高的安卓版本，当前系统无法安装", validate(good.copy(minSdk = 36)))
        // An apk path that climbs out with ../ is refused.
        assertEquals("更新服务返回的版本信息不完整，请稍后重试", validate(good.copy(apkPath = "../qinghe.apk")))
    }

    @Test
    fun downloadKeepsOnlyAFileOfTheDeclaredSizeAndHash() {
        val apk = Random(1).nextBytes(600 * 1024)
        val good = release(18, apk)
        val directory = Files.createTempDirectory("updates").toFile()
        // Each call sets the body the server returns for the apk, then downloads into the same
        // directory.
        fun download(body: ByteArray, release: TimerRelease = good) = runBlocking {
            server.apk = { MockResponse().setBody(Buffer().write(body)) }
            TimerUpdateClient().download(server.url, release, directory) {}
        }
        // A truncated body fails the size check, and a reversed body of the same size fails the
        // hash. Neither leaves a file behind.
        assertEquals("安装包大小不符，请重新检测更新", refusal { download(apk.copyOf(1000)) })
        assertEquals("安装包校验失败，请重新检测并下载", refusal { download(apk.reversedArray()) })
        assertEquals(0, directory.list()!!.size)
        // The hash is accepted in upper case, and the file that is kept has the full length.
        assertEquals(apk.size.toLong(), download(apk, good.copy(sha256 = good.sha256.uppercase())).length())
    }
}
