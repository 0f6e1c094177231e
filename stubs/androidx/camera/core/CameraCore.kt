/*
 * Stand-in for CameraX's androidx.camera.core (the camera device is not on these machines): just
 * the members that BarcodeScannerActivity calls. The camera keeps the zoom, torch, exposure index
 * and focus that it is given. Its scene is the picture file named by the system property
 * abby.camera.picture (without it, a plain grey scene), read for each frame, with the rotation
 * that abby.camera.rotation gives (0 without it).
 */
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import android.util.Range
import android.util.Size
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO

class Camera {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl(cameraInfo)
}

class CameraInfo {
    val exposureState = ExposureState(true, Range(-12, 12))
    val zoomState = MutableLiveData(ZoomState(1f))
}

class CameraControl(private val cameraInfo: CameraInfo) {
    var torch = false
        private set
    var exposureIndex = 0
        private set
    var focus: MeteringPoint? = null
        private set

    fun enableTorch(torch: Boolean) {
        this.torch = torch
    }

    fun setExposureCompensationIndex(value: Int) {
        exposureIndex = value
    }

    /**
     * Takes any ratio and updates zoomState at once, unlike CameraX, which returns a
     * ListenableFuture and fails it for a ratio outside the camera's zoom range.
     */
    fun setZoomRatio(ratio: Float) {
        cameraInfo.zoomState.value = ZoomState(ratio)
    }

    fun startFocusAndMetering(action: FocusMeteringAction) {
        focus = action.point
    }
}

class ExposureState(val isExposureCompensationSupported: Boolean, val exposureCompensationRange: Range<Int>)

class ZoomState(val zoomRatio: Float)

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class MeteringPoint(val x: Float, val y: Float)

class FocusMeteringAction private constructor(val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        fun build() = FocusMeteringAction(point)
    }
}

open class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider) {}

    class Builder {
        fun setTargetResolution(size: Size) = this
        fun build() = Preview()
    }
}

class ImageInfo(val rotationDegrees: Int)

class ImageProxy(val image: Image?, val imageInfo: ImageInfo, private val onClose: () -> Unit) {
    val width get() = image!!.width
    val height get() = image!!.height

    fun close() = onClose()
}

/** Hands frames to the analyzer on its executor, each once the one before is closed. */
class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    /** The owner while bound; frames stop once it is unbound or destroyed. */
    internal var owner: LifecycleOwner? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    internal fun nextFrame() {
        val owner = owner ?: return
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        val frame = ImageProxy(capture(), ImageInfo(Integer.getInteger("abby.camera.rotation", 0)), ::nextFrame)
        executor?.execute { analyzer?.analyze(frame) }
    }

    private fun capture(): Image {
        val picture = System.getProperty("abby.camera.picture")?.let { ImageIO.read(File(it)) }
        val width = picture?.width ?: 640
        val height = picture?.height ?: 480
        val luma = ByteBuffer.allocate(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val rgb = picture?.getRGB(x, y) ?: 0x808080
            luma.put((((rgb shr 16 and 255) * 299 + (rgb shr 8 and 255) * 587 + (rgb and 255) * 114) / 1000).toByte())
        }
        luma.flip()
        return object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = width
            override fun getHeight() = height
            override fun getTimestamp() = System.nanoTime()
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf<Plane>(object : Plane() {
                override fun getRowStride() = width
                override fun getPixelStride() = 1
                override fun getBuffer() = luma
            })
            override fun close() {}
        }
    }

    class Builder {
        /**
         * The strategy, resolution and queue depth are all ignored here, unlike CameraX, which
         * applies them to the analysis stream.
         */
        fun setBackpressureStrategy(strategy: Int) = this
        fun setTargetResolution(size: Size) = this
        fun setImageQueueDepth(depth: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
