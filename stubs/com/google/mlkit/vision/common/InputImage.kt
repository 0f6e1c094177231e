/*
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage, whose detectors cannot load on
 * this JVM: it holds a camera frame for the stand-in barcode scanner.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
