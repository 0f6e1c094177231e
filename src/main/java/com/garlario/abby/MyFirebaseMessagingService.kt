/*
 * Keeps the device's FCM token and the logged-in user id in the "AbbyPrefs" preferences, and after
 * login posts both with the device's Android ID to the backend's save-token endpoint. onNewToken
 * only caches the token and sends nothing itself. registerFcmTokenAfterLogin stores the id, reads
 * the cached token and uploads it on an IO coroutine, so a token must already be cached when it
 * runs or nothing is sent.
 */
package com.garlario.abby

import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessagingService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Caches each new FCM token under "fcm_token" in "AbbyPrefs", where registerFcmTokenAfterLogin
 * reads it for the upload.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Each new token overwrites the previous one under the same key. The KTX edit block
        // applies the change asynchronously.
        getSharedPreferences("AbbyPrefs", Context.MODE_PRIVATE).edit {
            putString("fcm_token", token)
        }
        Log.d("FCM_DEBUG", "New token cached")
    }
}

fun registerFcmTokenAfterLogin(context: Context, userId: Int) {
    val prefs = context.getSharedPreferences("AbbyPrefs", Context.MODE_PRIVATE)

    // The id is saved before the token check, so it is kept even when no token is cached and
    // nothing is sent.
    prefs.edit {
        putInt("user_id", userId)
    }
    Log.d("FCM_DEBUG", "User ID saved: $userId")

    val existingToken = prefs.getString("fcm_token", null)

    if (existingToken != null) {
        Log.d("FCM_DEBUG", "Found existing token, sending to server...")
        // The coroutine scope has no parent, so this function returns at once and the upload
        // outlives any caller. Its outcome is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val deviceId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )

                val json = JSONObject().apply {
                    put("user_id", userId)
                    put("fcm_token", existingToken)
                    put("device_type", "android")
                    put("device_id", deviceId)
                }

                // A fresh client with 30-second connect and read timeouts is built for every
                // upload.
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val requestBody = json.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                val request = Request.Builder()
                    .url("https://backend.example/public/api/notification/save-token")
                    .post(requestBody)
                    .build()

                // execute blocks the IO thread until the reply arrives, and use closes the
                // response afterwards. A non-2xx code is only logged and is not thrown or retried.
                client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string()
                    if (response.isSuccessful) {
                        Log.d("FCM Token Sent", "Success! code=${response.code} resp=$bodyString")
                    } else {
                        Log.e("FCM Token Sent", "Failed! code=${response.code} resp=$bodyString")
                    }
                }
            } catch (e: Exception) {
                // Network, JSON and other exceptions end here and are swallowed after logging.
                Log.e("FCM Token Sent", "Error: ${e.message}", e)
            }
        }
    } else {
        Log.w("FCM_DEBUG", "No FCM token found in preferences")
    }
}
