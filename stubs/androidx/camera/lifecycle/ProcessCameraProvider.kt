/*
 * Stand-in for CameraX's androidx.camera.lifecycle (the camera device is not on these machines):
 * binds the use cases to the stand-in camera of androidx.camera.core.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<ImageAnalysis>()

    fun unbindAll() {
        bound.forEach { it.owner = null }
        bound.clear()
    }

    /**
     * Ignores cameraSelector and every use case except ImageAnalysis, whereas CameraX binds all
     * given use cases to the selected camera.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera {
        for (analysis in useCases.filterIsInstance<ImageAnalysis>()) {
            bound += analysis
            analysis.owner = lifecycleOwner
            analysis.nextFrame()
        }
        return Camera()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(ProcessCameraProvider())
    }
}
