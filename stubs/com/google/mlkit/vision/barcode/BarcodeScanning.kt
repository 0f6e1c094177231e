/*
 * Stand-in for ML Kit's barcode scanning (com.google.mlkit.vision.barcode), whose detector is native
 * Android code that cannot load on this JVM. It hands the decoding of a frame's luminance plane on
 * to ZXing and reads every format that ZXing reads; places are in the frame's own coordinates.
 */
package com.google.mlkit.vision.barcode

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

class BarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int) = this
        fun build() = BarcodeScannerOptions()
    }
}

interface BarcodeScanner {
    fun process(image: InputImage): Task<List<Barcode>>
    fun close()
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        override fun process(image: InputImage): Task<List<Barcode>> {
            val frame = image.mediaImage
            val plane = frame.planes[0]
            val luma = ByteArray(plane.buffer.remaining()).also { plane.buffer.duplicate().get(it) }
            val source = PlanarYUVLuminanceSource(luma, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false)
            val result = try {
                MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
            } catch (e: ReaderException) {
                return Tasks.forResult(emptyList())
            }
            val xs = result.resultPoints.map { it.x.toInt() }
            val ys = result.resultPoints.map { it.y.toInt() }
            val box = Rect(xs.min(), ys.min(), xs.max(), ys.max())
            val corners = arrayOf(
                Point(box.left, box.top), Point(box.right, box.top),
                Point(box.right, box.bottom), Point(box.left, box.bottom)
            )
            return Tasks.forResult(listOf(Barcode(result.text, box, corners)))
        }

        override fun close() {}
    }
}
