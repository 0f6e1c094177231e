package com.garlario.abby

import android.Manifest
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not part of the test run: the README's run command starts the scanner screen with the stand-in
 * camera aimed at the picture that -Dabby.camera.picture names, and prints what the screen returns.
 */
@RunWith(RobolectricTestRunner::class)
class ScanPicture {

    @Test
    fun scan() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(BarcodeScannerActivity::class.java).setup().get()
        repeat(1000) {
            if (!activity.isFinishing) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
        val value = shadowOf(activity).resultIntent?.getStringExtra("SCAN_RESULT")
        println(if (value != null) "SCAN_RESULT: $value" else "The scanner returned no result")
    }
}
