/*
 * Draws numbered markers over screen points and joins consecutive non-null points with lines. When
 * the outline is marked closed, it also joins the first and last points. update() swaps in a new
 * snapshot and requests a redraw, and onDraw renders that snapshot.
 */
package ru.welretia.smeta

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.View

internal class ScanPointOverlay(context: Context) : View(context) {
    // update() может вызываться не из UI-потока, поэтому поля volatile.
    @Volatile private var points: List<PointF?> = emptyList()
    @Volatile private var closed = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 107, 53)
        strokeWidth = 5f
        textSize = 34f
    }

    fun update(points: List<PointF?>, closed: Boolean) {
        this.points = points
        this.closed = closed
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A single read keeps one consistent list even if update() runs during drawing.
        val current = points
        for (index in current.indices) {
            // A null point is skipped, along with both lines that would touch it.
            val point = current[index] ?: continue
            if (index > 0) {
                current[index - 1]?.let { previous ->
                    canvas.drawLine(previous.x, previous.y, point.x, point.y, paint)
                }
            }
            canvas.drawCircle(point.x, point.y, 9f, paint)
            // Labels are 1-based list positions, so the numbering keeps its gaps when points are
            // missing.
            canvas.drawText((index + 1).toString(), point.x + 12f, point.y - 12f, paint)
        }
        if (closed && current.size > 2) {
            // The closing line is drawn only when both ends are present.
            val first = current.first() ?: return
            val last = current.last() ?: return
            canvas.drawLine(first.x, first.y, last.x, last.y, paint)
        }
    }
}
