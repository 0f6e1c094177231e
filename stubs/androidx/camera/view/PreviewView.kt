/*
 * Stand-in for CameraX's androidx.camera.view.PreviewView (the camera device is not on these
 * machines): a plain view that turns a touch into a metering point.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    enum class ScaleType { FIT_CENTER }

    var scaleType = ScaleType.FIT_CENTER

    val surfaceProvider = object : Preview.SurfaceProvider {}

    val meteringPointFactory = MeteringPointFactory()

    class MeteringPointFactory {
        fun createPoint(x: Float, y: Float) = MeteringPoint(x, y)
    }
}
