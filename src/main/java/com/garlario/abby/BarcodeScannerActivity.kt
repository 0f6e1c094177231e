/*
 * An Android screen that opens the back camera, shows a letterboxed preview and returns the first
 * barcode value that ML Kit reads in two consecutive frames. Once camera permission is granted,
 * startCamera binds a preview and an analysis use case. The analysis use case hands each frame to
 * processImageProxy on a single background thread. ML Kit's task listeners, which run on the main
 * thread by default, map the barcode geometry into view pixels for the overlay and update the
 * stability counters. They also push automatic zoom through a main-looper Handler. The value is
 * accepted through onBarcodeDetected, which sets the result intent and finishes the screen.
 */
package com.garlario.abby

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.graphics.RectF
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExposureState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs

/**
 * The frame counters, zoom state and camera reference are written from ML Kit success callbacks,
 * pinch and tap callbacks, and Handler runnables, all of which run on the main thread. Only the ML
 * Kit process call starts on cameraExecutor.
 */
class BarcodeScannerActivity : AppCompatActivity() {

    /**
     * These views are bound in onCreate before startCamera runs, because the provider listener and
     * the coordinate transforms read previewView.
     */
    private lateinit var previewView: PreviewView
    private lateinit var overlayView: BarcodeOverlayView
    private lateinit var hintText: TextView
    /**
     * Created in onCreate and shut down in onDestroy. It receives every analysis frame, one at a
     * time.
     */
    private lateinit var cameraExecutor: ExecutorService
    
    // Scan for all barcode formats
    private val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            .build()
    )
    
    /**
     * Keeps the confirmation tone to a single play, even if more accepted results arrive before
     * the screen is gone.
     */
    private var hasPlayedBeep = false
    private var toneGenerator: ToneGenerator? = null
    
    // Barcode stability check - require consistent detection before accepting a value
    private var lastDetectedBarcode: String? = null
    /**
     * Reset to 1 when a new value appears and to 0 when a frame has no barcode, so only
     * consecutive matches count.
     */
    private var barcodeConfirmCount = 0
    private val CONFIRM_THRESHOLD = 2  // Same value must be seen this many times in a row before it is accepted
    
    // Smooth zoom
    private var zoomAdjustmentInProgress = false
    /**
     * Posts the smooth-zoom steps on the main thread, where the camera control calls and zoom
     * fields are also touched by the gesture callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The zoom ratio this code last requested. It is read back from the camera only during a
     * pinch, and auto-zoom always steps from this value.
     */
    private var currentZoom = 1.0f
    private var targetZoom = 1.0f
    /**
     * Kept so that a pending step can be removed when a new adjustment starts, and again in
     * onDestroy.
     */
    private var smoothZoomRunnable: Runnable? = null
    
    /**
     * Null until binding succeeds, so every camera call goes through a safe call and does nothing
     * before that point.
     */
    private var camera: Camera? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Starts at 0, so before any value has been accepted, the gap measured in the no-barcode
     * branch is the full epoch time. Auto-zoom can therefore start on the first empty frame.
     */
    private var lastBarcodeDetectTime = 0L  // Time of the last accepted barcode
    
    companion object {
        private const val TAG = "BarcodeScanner"
        /**
         * Matched in onRequestPermissionsResult so that replies to other permission requests are
         * ignored there.
         */
        private const val CAMERA_REQUEST_CODE = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner)

        previewView = findViewById(R.id.previewView)
        overlayView = findViewById(R.id.overlayView)
        hintText = findViewById(R.id.hintText)
        
        // Initialize the tone generator for beep sound
        toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        
        cameraExecutor = Executors.newSingleThreadExecutor()

        // When permission is already held, the camera starts at once. Otherwise it starts from the
        // permission callback.
        if (checkCameraPermission()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        }

        findViewById<android.view.View>(R.id.closeButton).setOnClickListener {
            finish()
        }
    }

    private fun checkCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A denial, or an empty grantResults from a cancelled dialog, finishes the screen without
     * calling setResult, so the caller gets RESULT_CANCELED.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                finish()
            }
        }
    }

    private fun startCamera() {
        // The provider is delivered asynchronously. The listener below runs on the main executor
        // once it is ready, which is why binding and view access are safe there.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            // FIT_CENTER shows the whole frame scaled by the smaller axis ratio and centred.
            // transformBox and transformPoint reproduce exactly this scale and offset.
            previewView.scaleType = PreviewView.ScaleType.FIT_CENTER



            // Preview at 1920x1080
            val preview = Preview.Builder()
                .setTargetResolution(Size(1920, 1080))
                .build()
                .also {
                    // With STRATEGY_KEEP_ONLY_LATEST and a queue depth of 1, CameraX drops frames
                    // while one is being analysed. The next frame only arrives after the current
                    // ImageProxy is closed.
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }

            // Image Analysis for barcode detection
            imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetResolution(Size(1920, 1080))
                .setImageQueueDepth(1)
                .build()
                .also { analysis ->
                    analysis.setAnalyzer(cameraExecutor) { imageProxy ->
                        processImageProxy(imageProxy)
                    }
                }

// Select back camera
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // unbindAll runs before binding, so a second call to startCamera does not fail because
            // the use cases are already bound. Any exception during binding or the setup that
            // follows closes the screen.
            try {
                // Unbind all use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                camera = cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalysis
                )

                // --- Setup Pinch-To-Zoom ---
                setupPinchToZoom()

                // --- Keep torch off ---
                camera?.cameraControl?.enableTorch(false)

                // --- Set exposure compensation ---
                camera?.cameraInfo?.exposureState?.let { exposureState: ExposureState ->
                    if (exposureState.isExposureCompensationSupported) {
                        // Integer truncation decides the index: an upper bound of 12 gives 2.4,
                        // which becomes 2, and an upper bound of 3 gives 0.6, which becomes 0,
                        // leaving compensation neutral.
                        val neutralExposure = (exposureState.exposureCompensationRange.upper * 0.2).toInt() // 20% of the maximum compensation index
                        camera?.cameraControl?.setExposureCompensationIndex(neutralExposure)
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Camera binding failed", e)
                finish()
            }

        }, ContextCompat.getMainExecutor(this))
    }


    /**
     * A pinch multiplies the camera's reported zoom ratio by the gesture's scale factor. A tap
     * requests focus and metering at the touched point.
     */
    private fun setupPinchToZoom() {
        val scaleGestureDetector = android.view.ScaleGestureDetector(this, object : android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: android.view.ScaleGestureDetector): Boolean {
                // Falls back to 1f when the camera or its zoom state is not yet available.
                val currentZoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1f
                val delta = detector.scaleFactor
                currentZoom = currentZoomRatio * delta
                // Setting both fields lets a running smooth-zoom runnable find a diff of 0 and
                // stop at the ratio the user pinched to, instead of pulling back to its old
                // target.
                targetZoom = currentZoom
                camera?.cameraControl?.setZoomRatio(currentZoom)
                return true
            }
        })

        previewView.setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            // Tap to focus as well
            if (event.action == android.view.MotionEvent.ACTION_DOWN && !scaleGestureDetector.isInProgress) {
                val factory = previewView.meteringPointFactory
                val point = factory.createPoint(event.x, event.y)
                val action = FocusMeteringAction.Builder(point).build()
                camera?.cameraControl?.startFocusAndMetering(action)
            }
            // Returning true consumes every touch on the preview, so the scale detector receives
            // the whole gesture.
            true
        }
    }

    /**
     * Process each camera frame for barcode detection
     * Works with FIT_CENTER scaling - camera shows full frame
     */
    private fun processImageProxy(imageProxy: ImageProxy) {
        // A frame without a backing image is closed straight away, which lets the analyser deliver
        // the next frame.
        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

            // Detection is asynchronous, so the proxy stays open until the complete listener
            // closes it, whether detection succeeds or fails. Closing it earlier would release the
            // image while ML Kit still reads it.
            barcodeScanner.process(image)
                .addOnSuccessListener { barcodes ->
                    if (barcodes.isNotEmpty()) {
                        // Only the first reported barcode is tracked and drawn. Any others in the
                        // same frame are ignored.
                        val barcode = barcodes[0]
                        val rawValue = barcode.rawValue
                        
                        // === BOX DRAWING LOGIC ===
                        val cornerPoints = barcode.cornerPoints
                        
                        if (cornerPoints != null) {
                            // With fewer than 4 corners, nothing is drawn and the previous box
                            // stays on screen.
                            if (cornerPoints.size >= 4) {
                             val transformedCorners = cornerPoints.map { point ->
                                transformPoint(
                                    point,
                                    imageProxy.width,
                                    imageProxy.height,
                                    previewView.width,
                                    previewView.height,
                                    imageProxy.imageInfo.rotationDegrees
                                )
                            }
                            
                            // The axis-aligned rectangle enclosing the four mapped corners, so a
                            // tilted barcode still gets an upright box.
                            val left = transformedCorners.minOf { it.x }
                            val right = transformedCorners.maxOf { it.x }
                            val top = transformedCorners.minOf { it.y }
                            val bottom = transformedCorners.maxOf { it.y }
                            
                            val actualRect = RectF(left, top, right, bottom)
                            
                            // === TRACKING BOX LOGIC ===
                            // Draw a box centered on the barcode
                            // Aspect Ratio 3:1
                            val cx = actualRect.centerX()
                            val cy = actualRect.centerY()
                            // For example, a mapped barcode 100 px tall centred at (500, 800)
                            // gives a 60 by 180 box spanning from (410, 770) to (590, 830).
                            val h = actualRect.height() * 0.6f  // 60% of actual height
                            val w = h * 3.0f                    // 3x the box height
                            
                            val zoomedRect = RectF(
                                cx - w / 2,
                                cy - h / 2,
                                cx + w / 2,
                                cy + h / 2
                            )
                            
                            overlayView.setBarcodeBox(zoomedRect)
                            }
                        } else {
                            // Used only when ML Kit gives no corner points. It produces the same
                            // 3:1 box shape.
                            val box = barcode.boundingBox
                            if (box != null) {
                                val transformedBox = transformBox(
                                    box,
                                    imageProxy.width,
                                    imageProxy.height,
                                    previewView.width,
                                    previewView.height,
                                    imageProxy.imageInfo.rotationDegrees
                                )
                                
                                // Same 3:1 box around the bounding box center
                                val cx = transformedBox.centerX()
                                val cy = transformedBox.centerY()
                                val h = transformedBox.height() * 0.6f
                                val w = h * 3f
                                val zoomedRect = RectF(cx - w/2, cy - h/2, cx + w/2, cy + h/2)

                                overlayView.setBarcodeBox(zoomedRect)
                            }
                        }
                        
                        // === SCANNING LOGIC ===
                        // Only try to scan if we have a stable value
                        if (rawValue != null) {
                            // With a threshold of 2, the first frame showing a value stores it
                            // with a count of 1. The next frame with the same value raises the
                            // count to 2 and accepts it. A different value in between restarts the
                            // count.
                            if (rawValue == lastDetectedBarcode) {
                                barcodeConfirmCount++
                                // If seen enough times consistently, scan it
                                if (barcodeConfirmCount >= CONFIRM_THRESHOLD) {
                                    // Recorded just before onBarcodeDetected finishes the screen.
                                    lastBarcodeDetectTime = System.currentTimeMillis()
                                    onBarcodeDetected(barcode)
                                }
                            } else {
                                // New barcode value or changed
                                lastDetectedBarcode = rawValue
                                barcodeConfirmCount = 1
                            }
                        }
                    } else {
                        // No barcode detected
                        overlayView.clearBox()
                        // Clearing the stored value means a barcode that drops out for even one
                        // frame must be matched twice again.
                        lastDetectedBarcode = null
                        barcodeConfirmCount = 0
                        
                        // After more than 1s without an accepted barcode, step the zoom in (below 2x)
                        val timeSinceLastDetect = System.currentTimeMillis() - lastBarcodeDetectTime
                        // Starting from 1.0, each qualifying empty frame after the previous step
                        // has finished raises the target by 0.3: about 1.3, 1.6, 1.9 and then 2.2.
                        // The last step is allowed because 1.9 is still below 2.0, after which
                        // auto-zoom stops.
                        if (timeSinceLastDetect > 1000 && currentZoom < 2.0f && !zoomAdjustmentInProgress) {
                            adjustZoom(currentZoom + 0.3f)
                        }
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Barcode scanning failed", e)
                }
                .addOnCompleteListener {
                    // Runs after either the success or the failure listener, so each frame that
                    // reaches ML Kit is closed exactly once.
                    imageProxy.close()
                }
        } else {
            imageProxy.close()
        }
    }
    
    /**
     * Moves the zoom toward newZoom in steps of 0.05 every 30 ms. Going from 1.0 to 1.3 takes
     * about six steps, or roughly 180 ms, and ends by snapping exactly to the target.
     */
    private fun adjustZoom(newZoom: Float) {
        // While one ramp is running, further requests are dropped rather than queued, so the
        // target cannot be raised mid-ramp.
        if (zoomAdjustmentInProgress) return
        zoomAdjustmentInProgress = true
        
        targetZoom = newZoom
        smoothZoomRunnable?.let { handler.removeCallbacks(it) }
        
        smoothZoomRunnable = object : Runnable {
            override fun run() {
                val step = 0.05f
                val diff = targetZoom - currentZoom
                
                // Convergence check
                if (abs(diff) < step) {
                    // When the remaining gap is smaller than one step, the ramp snaps to the
                    // target and clears the in-progress flag, which allows the next auto-zoom
                    // request.
                    camera?.cameraControl?.setZoomRatio(targetZoom)
                    currentZoom = targetZoom
                    zoomAdjustmentInProgress = false
                } else {
                    val nextZoom = if (diff > 0) currentZoom + step else currentZoom - step
                    camera?.cameraControl?.setZoomRatio(nextZoom)
                    currentZoom = nextZoom
                    handler.postDelayed(this, 30) // 30ms per step
                }
            }
        }
        // The first step runs on the next main-loop pass, and each later step re-posts itself with
        // a 30 ms delay.
        smoothZoomRunnable?.let { handler.post(it) }
    }
    
    /**
     * Transform a bounding box from image coordinates to view coordinates
     */
    private fun transformBox(
        box: android.graphics.Rect,
        imageWidth: Int,
        imageHeight: Int,
        viewWidth: Int,
        viewHeight: Int,
        rotation: Int
    ): RectF {
        // A view that has not been laid out yet has zero size, so an empty rect is returned
        // instead of dividing by zero.
        if (viewWidth == 0 || viewHeight == 0) return RectF()
        
        // At 90 and 270 degrees the displayed frame is the sensor frame turned on its side, so
        // width and height swap before fitting.
        val (rotatedImageW, rotatedImageH) = when (rotation) {
            90, 270 -> Pair(imageHeight, imageWidth)
            else -> Pair(imageWidth, imageHeight)
        }
        
        val scaleX = viewWidth.toFloat() / rotatedImageW.toFloat()
        val scaleY = viewHeight.toFloat() / rotatedImageH.toFloat()
        // For example, a 1920x1080 frame at 90 degrees fits as 1080x1920. In a 1080x2000 view,
        // scaleX is 1.0 and scaleY is about 1.04. The factor is 1.0, giving offsets of 0 and 40.
        val scaleFactor = minOf(scaleX, scaleY)
        
        val scaledImageW = rotatedImageW * scaleFactor
        val scaledImageH = rotatedImageH * scaleFactor
        val offsetX = (viewWidth - scaledImageW) / 2f
        val offsetY = (viewHeight - scaledImageH) / 2f

        val left: Float
        val top: Float
        val right: Float
        val bottom: Float

        when (rotation) {
            90 -> {
                // At 90 degrees, view x comes from the image height minus image y, and view y
                // comes from image x. This is why box.bottom feeds left and box.top feeds right.
                left   = offsetX + ((imageHeight - box.bottom) * scaleFactor)
                top    = offsetY + (box.left * scaleFactor)
                right  = offsetX + ((imageHeight - box.top) * scaleFactor)
                bottom = offsetY + (box.right * scaleFactor)
            }
            180 -> {
                left   = offsetX + ((imageWidth - box.right) * scaleFactor)
                top    = offsetY + ((imageHeight - box.bottom) * scaleFactor)
                right  = offsetX + ((imageWidth - box.left) * scaleFactor)
                bottom = offsetY + ((imageHeight - box.top) * scaleFactor)
            }
            270 -> {
                // At 270 degrees, image y maps directly to view x, and image x is mirrored against
                // the image width to give view y.
                left   = offsetX + (box.top * scaleFactor)
                top    = offsetY + ((imageWidth - box.right) * scaleFactor)
                right  = offsetX + (box.bottom * scaleFactor)
                bottom = offsetY + ((imageWidth - box.left) * scaleFactor)
            }
            else -> {
                left   = offsetX + (box.left * scaleFactor)
                top    = offsetY + (box.top * scaleFactor)
                right  = offsetX + (box.right * scaleFactor)
                bottom = offsetY + (box.bottom * scaleFactor)
            }
        }

        return RectF(left, top, right, bottom)
    }

    private fun transformPoint(
        point: android.graphics.Point,
        imageWidth: Int,
        imageHeight: Int,
        viewWidth: Int,
        viewHeight: Int,
        rotation: Int
    ): PointF {
        // Uses the same fit and offset math as transformBox, applied to a single corner point. A
        // view with zero size maps every point to (0, 0).
        if (viewWidth == 0 || viewHeight == 0) return PointF(0f,0f)

        val (rotatedImageW, rotatedImageH) = when (rotation) {
            90, 270 -> Pair(imageHeight, imageWidth)
            else -> Pair(imageWidth, imageHeight)
        }
        
        val scaleX = viewWidth.toFloat() / rotatedImageW.toFloat()
        val scaleY = viewHeight.toFloat() / rotatedImageH.toFloat()
        val scaleFactor = minOf(scaleX, scaleY)
        
        val scaledImageW = rotatedImageW * scaleFactor
        val scaledImageH = rotatedImageH * scaleFactor
        val offsetX = (viewWidth - scaledImageW) / 2f
        val offsetY = (viewHeight - scaledImageH) / 2f

        return when (rotation) {
            // For example, the point (100, 200) in a 1920x1080 frame at 90 degrees, with factor
            // 1.0 and offsetY 40, maps to (880, 140).
            90 -> PointF(
                offsetX + ((imageHeight - point.y) * scaleFactor),
                offsetY + (point.x * scaleFactor)
            )
            180 -> PointF(
                offsetX + ((imageWidth - point.x) * scaleFactor),
                offsetY + ((imageHeight - point.y) * scaleFactor)
            )
            270 -> PointF(
                offsetX + (point.y * scaleFactor),
                offsetY + ((imageWidth - point.x) * scaleFactor)
            )
            else -> PointF(
                offsetX + (point.x * scaleFactor),
                offsetY + (point.y * scaleFactor)
            )
        }
    }

    /**
     * A barcode without a raw value returns without doing anything. Otherwise the value is
     * returned to the caller under "SCAN_RESULT" with RESULT_OK, and the screen finishes.
     */
    private fun onBarcodeDetected(barcode: Barcode) {
        val value = barcode.rawValue ?: return
        
        Log.d(TAG, "Barcode detected: $value")
        
        // Play feedback sound once
        if (!hasPlayedBeep) {
            playBeep()
            hasPlayedBeep = true
        }
        
        // Return the barcode value immediately
        val resultIntent = Intent()
        resultIntent.putExtra("SCAN_RESULT", value)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
    
    /**
     * Play a beep sound to confirm barcode scan
     */
    private fun playBeep() {
        try {
            // Plays a 300 ms tone. Any exception from the tone generator is logged and does not
            // stop the result from being returned.
            toneGenerator?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 300)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play beep", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending zoom steps are removed so that they stop calling camera control after
        // destruction. The executor, the scanner and the tone generator are then released, and the
        // generator reference is cleared.
        smoothZoomRunnable?.let { handler.removeCallbacks(it) }
        cameraExecutor.shutdown()
        barcodeScanner.close()
        toneGenerator?.release()
        toneGenerator = null
    }
}
