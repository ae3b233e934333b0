/*
 * Image view that scales its image uniformly to the view's width and anchors it at the top-left,
 * so any extra height is cut off at the bottom. Each time a bitmap or drawable is set, and again
 * on every layout pass, the scale matrix is rebuilt before the superclass call.
 */
package com.obnomex.app.util.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import com.google.android.material.imageview.ShapeableImageView

class FitFolderShapeableImageView : ShapeableImageView {
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    // Scales the image uniformly so that its width fills the view's measured width
    private fun scaleToWidth(drawableWidth: Int) {
        // For example, a measured width of 1080 and an image width of 540 give a scale of 2.0 on
        // both axes.
        val targetScale = measuredWidth / drawableWidth.toFloat()
        val m = Matrix()
        m.setScale(targetScale, targetScale)
        imageMatrix = m
        // The image matrix only takes effect under MATRIX; no translation is applied, so the image
        // stays at the origin.
        scaleType = ImageView.ScaleType.MATRIX
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Runs on each layout because measuredWidth is 0 before the first measure, so a scale
        // computed when the image was set may be stale.
        drawable?.let { scaleToWidth(it.intrinsicWidth) }
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun setImageBitmap(bm: Bitmap?) {
        bm?.let { scaleToWidth(it.width) }
        super.setImageBitmap(bm)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        drawable?.let { scaleToWidth(it.intrinsicWidth) }
        super.setImageDrawable(drawable)
    }
}
