package expo.modules.pose

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * Draws the live skeleton over the camera preview: the kept joints and the COCO bones between
 * them, mapped from the upright analysis frame onto the view as the FILL_CENTER preview shows it.
 */
class SkeletonOverlay(context: Context) : View(context) {
    companion object {
        /** COCO17 bones as joint index pairs. */
        private val BONES = arrayOf(
            0 to 1, 0 to 2, 1 to 3, 2 to 4, 3 to 5, 4 to 6,
            5 to 6, 5 to 7, 7 to 9, 6 to 8, 8 to 10,
            5 to 11, 6 to 12, 11 to 12, 11 to 13, 13 to 15, 12 to 14, 14 to 16,
        )
    }

    /** Joints normalised to 0–1 of the frame; empty draws nothing. */
    private var keypoints: List<Keypoint> = emptyList()
    private var frameW = 0
    private var frameH = 0

    private val bonePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GREEN
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
    }
    private val jointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.YELLOW }

    /** Shows [keypoints] (0–1 of an upright [frameW]×[frameH] frame). Main thread only. */
    fun update(keypoints: List<Keypoint>, frameW: Int, frameH: Int) {
        this.keypoints = keypoints
        this.frameW = frameW
        this.frameH = frameH
        invalidate()
    }

    /** Removes the skeleton. */
    fun clear() {
        keypoints = emptyList()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (keypoints.isEmpty() || frameW <= 0 || frameH <= 0 || width <= 0 || height <= 0) return
        // FILL_CENTER: the frame is scaled to cover the view and centred, so it may overhang.
        val scale = maxOf(width.toFloat() / frameW, height.toFloat() / frameH)
        val left = (width - frameW * scale) / 2f
        val top = (height - frameH * scale) / 2f
        val points = HashMap<Int, Pair<Float, Float>>()
        for (k in keypoints) points[k.index] = Pair(left + k.x * frameW * scale, top + k.y * frameH * scale)
        for ((a, b) in BONES) {
            val p = points[a] ?: continue
            val q = points[b] ?: continue
            canvas.drawLine(p.first, p.second, q.first, q.second, bonePaint)
        }
        for ((x, y) in points.values) canvas.drawCircle(x, y, 8f, jointPaint)
    }
}
