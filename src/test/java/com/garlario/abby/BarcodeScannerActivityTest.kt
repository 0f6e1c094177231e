/*
 * Drives BarcodeScannerActivity under Robolectric and checks six things: the camera permission
 * flow, that a barcode is returned only after two frames in a row, the overlay box under rotation,
 * zoom stepping, tap-to-focus and the close button. Camera frames come from the picture file named
 * in the abby.camera.picture property. aimAtBarcode therefore writes a PNG and sets that property
 * before the activity is opened, and clearing the property turns later frames into a plain grey
 * scene. Every activity is built through launch, which records its controller so that closeScreens
 * can destroy it and reset both camera properties after each test.
 */
package com.garlario.abby

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import androidx.camera.core.Camera
import androidx.camera.view.PreviewView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerActivityTest {

    /**
     * Every controller built in a test is kept here so closeScreens can destroy it. The camera's
     * analysis checks for a DESTROYED lifecycle before each frame, so destroying the controller
     * stops the frames.
     */
    private val controllers = mutableListOf<ActivityController<BarcodeScannerActivity>>()

    @After
    fun closeScreens() {
        controllers.forEach { it.destroy() }
        // These properties are JVM-wide, so leaving them set would aim the next test's camera at
        // this test's picture or rotation.
        System.clearProperty("abby.camera.picture")
        System.clearProperty("abby.camera.rotation")
    }

    private fun launch(granted: Boolean = true): ActivityController<BarcodeScannerActivity> {
        // With granted false, no permission is granted here, so the activity starts without
        // CAMERA.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(BarcodeScannerActivity::class.java).also { controllers += it }
    }

    /**
     * setup() runs create, start, resume and visible, so the activity comes back already shown.
     */
    private fun open(granted: Boolean = true) = launch(granted).setup().get()

    /** Runs the main looper, where the detector's results arrive, until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // Allows at most 1000 rounds, each with a 5 ms sleep, before failing. The sleep gives work
        // running off the main looper time to post its results.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("timed out")
    }

    /**
     * Reads the activity's private camera field by reflection. It is null until a camera has been
     * bound.
     */
    private fun BarcodeScannerActivity.camera() =
        javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(this) as Camera?

    private fun BarcodeScannerActivity.zoom() = camera()!!.cameraInfo.zoomState.value!!.zoomRatio

    /** A 400x300 picture with a QR code of 116 pixels whose top left corner is at (40, 60). */
    private fun aimAtBarcode(text: String) {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 116, 116)
        val picture = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 400) for (y in 0 until 300) {
            // A pixel is dark only inside the code's 116-pixel square and where the BitMatrix bit
            // is set. The range checks keep the lookup inside the matrix.
            val dark = x - 40 in 0 until code.width && y - 60 in 0 until code.height && code[x - 40, y - 60]
            picture.setRGB(x, y, if (dark) 0 else 0xFFFFFF)
        }
        val file = File.createTempFile("barcode", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        // The picture file is read again for each frame, so the barcode stays in view until this
        // property is cleared.
        System.setProperty("abby.camera.picture", file.path)
    }

    @Test
    fun asksForCameraThenStartsItOrCloses() {
        val refused = open(granted = false)
        // Without the permission, the activity requests exactly CAMERA. The test then answers with
        // request code 100.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(refused).lastRequestedPermission.requestedPermissions)
        refused.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denied camera permission makes the activity close.
        assertTrue(refused.isFinishing)

        val granted = open(granted = false)
        // No camera is bound before the grant.
        assertNull(granted.camera())
        granted.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The bind can come after a turn of the looper, so the test polls for it.
        waitFor { granted.camera() != null }
        val control = granted.camera()!!.cameraControl
        assertFalse(control.torch)
        assertEquals(2, control.exposureIndex) // 20% of the stand-in's range, -12..12
        assertFalse(granted.isFinishing)
    }

    @Test
    fun returnsBarcodeSeenInTwoFramesInARow() {
        aimAtBarcode("ABBY-42")
        val activity = open()

        // The activity finishes by itself once it has a result, so finishing is the signal to
        // check.
        waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("ABBY-42", shadowOf(activity).resultIntent.getStringExtra("SCAN_RESULT"))
        // Exactly one tone is played for the returned barcode.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun barcodeSeenInOneFrameOnlyIsNotReturned() {
        aimAtBarcode("ABBY-42")
        // Only create is run, so the camera is bound and takes its first frame while the picture
        // still shows the barcode.
        val controller = launch().create()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(controller.get().camera()) // started, and its first frame taken
        // From here on, frames are plain grey, so the barcode appears in one frame only.
        System.clearProperty("abby.camera.picture")
        val activity = controller.start().resume().visible().get()

        // A zoom step shows that a frame without a barcode has been analysed.
        waitFor { activity.zoom() > 1f } // a frame without the barcode was analysed

        assertFalse(activity.isFinishing)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
    }

    @Test
    fun boxFollowsBarcodeThroughRotation() {
        aimAtBarcode("ABBY-42")
        // The rotation is read for each frame and reported in the frame's rotationDegrees.
        System.setProperty("abby.camera.rotation", "90")
        val activity = open()
        val overlay = activity.findViewById<BarcodeOverlayView>(R.id.overlayView)
        val preview = activity.findViewById<PreviewView>(R.id.previewView)

        waitFor { overlay.box != null }

        // Turned by 90 degrees the 400x300 frame stands 300 wide and 400 high, fitted to the view.
        val scale = minOf(preview.width / 300f, preview.height / 400f)
        val box = overlay.box!!
        // The expected centre is (98, 118) in frame pixels. Turned a quarter turn clockwise in a
        // frame 300 wide, a point (x, y) lands at (300 - y, x), so the centre becomes (182, 98).
        // It is then scaled and shifted by the letterbox margin (preview.width - 300 * scale) / 2.
        assertEquals((preview.width - 300 * scale) / 2 + (300 - 118) * scale, box.centerX(), 2 * scale)
        assertEquals((preview.height - 400 * scale) / 2 + 98 * scale, box.centerY(), 2 * scale)
        // The box is three times as wide as it is high, even though the QR code is square.
        assertEquals(3 * box.height(), box.width(), 0.01f)
        assertEquals(0.6f * 56 * scale, box.height(), 2 * scale) // 60% of the finder patterns' span

        System.clearProperty("abby.camera.picture")
        // Once the picture is gone, frames show no barcode and the box must be cleared.
        waitFor { overlay.box == null }
    }

    @Test
    fun zoomStepsInWhileNoBarcodeIsInView() {
        val activity = open()
        waitFor { activity.zoom() > 1f }
        // The first step adds 0.05 to 1.0.
        assertEquals(1.05f, activity.zoom(), 0.001f)
        // Advancing the looper clock by 30 ms brings the next 0.05 step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        assertEquals(1.10f, activity.zoom(), 0.001f)

        // 1.3, 1.6, 1.9, then one more step of 0.3 from under 2x, and no further.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
            activity.zoom() > 2.199f
        }
        // Runs 50 more rounds of 30 ms, far more than the earlier steps needed, to show that no
        // further step comes.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
            Thread.sleep(5)
        }
        assertEquals(2.2f, activity.zoom(), 0.001f)
    }

    @Test
    fun tapStartsFocusAtThatPoint() {
        val activity = open()
        val preview = activity.findViewById<PreviewView>(R.id.previewView)

        // Sends a down event at (50, 60) in view pixels. This PreviewView's metering point keeps
        // the raw view coordinates, so the focus point should equal the touch.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 60f, 0))

        // startFocusAndMetering records the action's point in the camera control, so the point can
        // be read back here.
        val focus = activity.camera()!!.cameraControl.focus!!
        assertEquals(50f, focus.x)
        assertEquals(60f, focus.y)
    }

    @Test
    fun closeButtonClosesWithoutResult() {
        val activity = open()

        activity.findViewById<android.view.View>(R.id.closeButton).performClick()

        assertTrue(activity.isFinishing)
        // An activity that sets no result also reports RESULT_CANCELED, so the null intent is the
        // stronger check that no result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(shadowOf(activity).resultIntent)
    }
}
