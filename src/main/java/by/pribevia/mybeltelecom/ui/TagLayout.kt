/*
 * onMeasure and onLayout walk the visible children the same way, moving x along a row and wrapping
 * when a child would cross the padded width. The measured height is the sum of the rows, so both
 * passes must keep identical wrap rules or children land outside it.
 */
package by.pribevia.mybeltelecom.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import by.pribevia.mybeltelecom.utils.extentions.toPx

/**
 * Lays its children out left to right in rows, starting a new row when the next one does not fit,
 * with a small gap between them.
 */
class TagLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    /**
     * Gap in px, both between neighbours in a row and between rows: 8 dp, for example 16 px at
     * density 2.
     */
    private val gap = 8.toPx()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // x > 0 lets a child wider than the row still take a row alone. Example with maxWidth
            // 300 and gap 16: children of 120 px sit at 0 and 136, x becomes 272, and 272 + 120 >
            // 300 wraps the third.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + gap
                rowHeight = 0
            }
            x += child.measuredWidth + gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // Width is the spec's full size. Height is y plus the last row plus padding, or just the
        // padding when every child is GONE.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight + gap
                rowHeight = 0
            }
            child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            x += child.measuredWidth + gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
