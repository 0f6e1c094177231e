package com.garlario.abby

import android.content.Context
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The backend runs here: the test hosts file points backend.example at 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("AbbyPrefs", Context.MODE_PRIVATE)
    private val backend = MockWebServer()

    @Before
    fun startBackend() {
        // The certificate names backend.example, so hostname verification passes for the URL the
        // upload uses.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("backend.example").build()
        val trustStore = File.createTempFile("backend", ".p12").apply { deleteOnExit() }
        trustStore.outputStream().use {
            KeyStore.getInstance("PKCS12").apply {
                // load(null, null) initialises an empty keystore, which must happen before any
                // entry is added.
                load(null, null)
                setCertificateEntry("backend", certificate.certificate)
            }.store(it, "secret".toCharArray())
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // The false argument means the server does not act as a tunnelling proxy.
        backend.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Port 443 matches the upload URL, which names no port.
        backend.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @After
    fun stopBackend() = backend.shutdown()

    @Test
    fun newTokenIsUploadedAfterLogin() {
        // Caches token-1 under fcm_token through the service's onNewToken, the same way a real
        // token arrives.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-1")
        backend.enqueue(MockResponse())

        registerFcmTokenAfterLogin(context, 7)

        // The upload runs on a background coroutine, so the test waits up to 10 seconds for it.
        val request = backend.takeRequest(10, SECONDS)!!
        assertEquals("/public/api/notification/save-token", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals(7, body.getInt("user_id"))
        assertEquals("token-1", body.getString("fcm_token"))
        assertEquals("android", body.getString("device_type"))
        assertEquals(7, prefs.getInt("user_id", 0))
    }

    @Test
    fun withoutCachedTokenOnlyUserIdIsSaved() {
        registerFcmTokenAfterLogin(context, 7)

        assertEquals(7, prefs.getInt("user_id", 0))
        // No request within one second shows that nothing was sent.
        assertNull(backend.takeRequest(1, SECONDS))
    }

    @Test
    fun errorReplyIsNotRetried() {
        // commit writes synchronously, so the token is stored before registerFcmTokenAfterLogin
        // reads it.
        prefs.edit().putString("fcm_token", "token-1").commit()
        backend.enqueue(MockResponse().setResponseCode(500))

        registerFcmTokenAfterLogin(context, 7)

        assertNotNull(backend.takeRequest(10, SECONDS))
        // No second request arrives within a second, so the 500 reply was only logged.
        assertNull(backend.takeRequest(1, SECONDS))
    }
}
