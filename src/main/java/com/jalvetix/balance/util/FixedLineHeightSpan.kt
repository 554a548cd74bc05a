/*
 * Forces each spanned line to a fixed pixel height by rescaling the font metrics used for line
 * layout.
 */
package com.jalvetix.balance.util

import android.graphics.Paint
import android.text.style.LineHeightSpan
import kotlin.math.roundToInt

class FixedLineHeightSpan(private val height: Float) : LineHeightSpan {
    override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, v: Int, fm: Paint.FontMetricsInt) {
        val originalHeight = fm.descent - fm.ascent
        // A zero or negative height would give an infinite or inverted ratio, so the metrics are
        // left alone.
        if (originalHeight <= 0) return
        val ratio = height / originalHeight
        fm.descent = (fm.descent * ratio).roundToInt()
        // Descent minus ascent becomes height truncated: ascent −30, descent 10 and height 60 give
        // descent 15 and ascent −45.
        fm.ascent = fm.descent - height.toInt()
    }
}
