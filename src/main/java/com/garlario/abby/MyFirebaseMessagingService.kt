package com.garlario.abby

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Caches each new FCM token under "fcm_token" in "AbbyPrefs", where registerFcmTokenAfterLogin
 * reads it for the upload.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getSharedPreferences("AbbyPrefs", Context.MODE_PRIVATE).edit {
            putString("fcm_token", token)
        }
        Log.d("FCM_DEBUG", "New token cached")
    }
}
