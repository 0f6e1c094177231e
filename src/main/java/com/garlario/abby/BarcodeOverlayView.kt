/*
 * Strokes at most one rectangle as a 6-pixel green outline in this view's coordinates.
 * setBarcodeBox and clearBox replace the rectangle and call invalidate, so the next onDraw shows
 * the new box or nothing.
 */
package com.garlario.abby

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Draws the box around the barcode in view over the camera preview.
 */
class BarcodeOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Only the two setters change this, so each change is followed by a redraw.
     */
    var box: RectF? = null
        private set

    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = Color.GREEN
    }

    fun setBarcodeBox(rect: RectF) {
        box = rect
        invalidate()
    }

    fun clearBox() {
        box = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        box?.let { canvas.drawRect(it, paint) }
    }
}
