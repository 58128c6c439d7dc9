package cn.minezo.qinghe.timer

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import okhttp3.mockwebserver.*
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.rules.ExternalResource

/**
 * A local HTTPS update server: [release] at /latest.json, [apk] elsewhere. Its CA is trusted by
 * updateHttpClient() through the JVM's trust store properties while the rule runs.
 */
class LocalUpdateServer : ExternalResource() {
    private val server = MockWebServer()
    private val properties = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
    @Volatile var release: TimerRelease? = null
    @Volatile var apk: () -> MockResponse = { MockResponse().setResponseCode(404) }
    val url get() = "https://localhost:${server.port}/latest.json"
    val requests get() = server.requestCount

    override fun before() {
        // Path length 0: this root signs the host certificate directly and nothing else.
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val host = HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(root).build()
        // The host serves its own certificate plus the root, so a client trusting the root can
        // check the chain.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(host, root.certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/latest.json") MockResponse().setBody(timerJson.encodeToString(TimerRelease.serializer(), release!!)) else apk()
        }
        server.start()
        val trust = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        trust.outputStream().use {
            KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("root", root.certificate) }.store(it, "test".toCharArray())
        }
        // Set only after the server has started, pointing at a PKCS12 store holding just the root.
        System.setProperty(properties[0], trust.path)
        System.setProperty(properties[1], "test")
    }

    override fun after() {
        server.shutdown()
        // Both properties are cleared so later tests go back to the JVM's default trust store.
        properties.forEach(System::clearProperty)
    }
}

/** This app's release as described by the server; 17 is 1.3.12. */
fun release(versionCode: Long, apk: ByteArray) = TimerRelease(
    "cn.minezo.qinghe.timer", versionCode, "1.3.${versionCode - 5}", 26, "qinghe-$versionCode.apk",
    MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }, apk.size.toLong(),
)
