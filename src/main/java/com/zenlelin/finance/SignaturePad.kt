/*
 * Captures a finger-drawn signature as one accumulating Path, which is drawn on screen and can be
 * exported as PNG bytes.
 */
package com.zenlelin.finance

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

class SignaturePad(context: Context) : View(context) {
    private val path = Path()
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 5f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    init { background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(2, Color.LTGRAY); cornerRadius = 14f } }
    override fun onDraw(c: Canvas) { super.onDraw(c); c.drawPath(path, pen) }
    /**
     * Each touch-down starts a new subpath, so earlier strokes stay. Returning true keeps later
     * move events arriving, and every event triggers a redraw.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean { when(e.action){ MotionEvent.ACTION_DOWN -> path.moveTo(e.x,e.y); MotionEvent.ACTION_MOVE -> path.lineTo(e.x,e.y)}; invalidate(); return true }
    fun clear() { path.reset(); invalidate() }
    /**
     * Returns null when nothing has been drawn. Sizes are clamped to at least 1 so an export
     * before layout still creates a bitmap, and the white fill gives the PNG an opaque background.
     */
    fun png(): ByteArray? { if (path.isEmpty) return null; val b=Bitmap.createBitmap(width.coerceAtLeast(1),height.coerceAtLeast(1),Bitmap.Config.ARGB_8888); val c=Canvas(b); c.drawColor(Color.WHITE); c.drawPath(path,pen); return ByteArrayOutputStream().also{b.compress(Bitmap.CompressFormat.PNG,100,it)}.toByteArray() }
}
