/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode: a decoded value and where
 * it lies in the frame.
 */
package com.google.mlkit.vision.barcode.common

import android.graphics.Point
import android.graphics.Rect

class Barcode(val rawValue: String?, val boundingBox: Rect?, val cornerPoints: Array<Point>?) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0
    }
}
