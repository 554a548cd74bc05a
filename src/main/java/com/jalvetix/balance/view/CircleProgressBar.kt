/*
 * Draws a circular progress ring. A full background ring sits under an arc that starts at the top
 * and sweeps clockwise in proportion to progressValue / maxValue. The progress number and an
 * optional icon are drawn at the arc's tip, and a shadowed half-cap is added once the circle is
 * complete. Attributes are read once during construction to build the paints. onDraw then
 * recomputes the stroke width, radius and icon bitmap on every frame. onMeasure always reports a
 * square.
 */
package com.jalvetix.balance.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.appcompat.content.res.AppCompatResources
import com.jalvetix.balance.StyleableAttributes
import kotlin.math.max
import kotlin.math.min
import timber.log.Timber

/**
 * attrs is non-null, so every constructor needs an attribute set, as when the view is inflated
 * from XML.
 */
class CircleProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet, private var defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    /**
     * Switches the icon size factor, text size, text offset and icon position between two layouts.
     */
    private var large = false

    /**
     * Set in onDraw before pointOnCircle uses it as both the centre coordinate and the distance.
     */
    private var radius = 0f
    private lateinit var progressBarPaint: Paint
    private lateinit var backgroundPaint: Paint
    private lateinit var shadowPaint: Paint
    private lateinit var iconPaint: Paint
    /**
     * Measured in the same units as maxValue.
     */
    private var progressValue = 0f
    // The goal in whole minutes, as BalanceFragment sets it
    var maxValue = 0
    // BalanceFragment sets the colour here; the progress paint is rebuilt with it
    var progressColor = 0
        /**
         * The custom JVM name avoids a signature clash with the setProgressColor(Int) method
         * below. This setter also runs during construction, because readAttributes assigns through
         * it.
         */
        @JvmName("assignProgressColor") set(value) {
            field = value
            initProgressPaint()
        }
    private var backgroundColor = 0
    private var strokeWidth = 0f
    /**
     * A fraction of the parent's width. When it is positive, onDraw overwrites strokeWidth with
     * it; otherwise strokeWidth stays 0.
     */
    private var strokeWidthPercent = 0f
    private var iconResId = 0
    private var iconBitmap: Bitmap? = null
    private var showText = true

    /**
     * Reused across draws rather than allocated on each frame.
     */
    private val arcBounds = RectF()
    private val textBounds = Rect()

    init {
        readAttributes(context, attrs)
    }


    /**
     * Stretches the drawable to fill a new ARGB bitmap of exactly width × height.
     */
    private fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * angle is measured clockwise from the top, and the result lies radius − distanceInset from
     * the centre (radius, radius). For example, angle 90 gives rotatedAngle 0, so cos is 1 and sin
     * is 0, and the point is (2·radius − distanceInset, radius).
     */
    private fun pointOnCircle(angle: Float, distanceInset: Float): Pair<Float, Float> {
        val rotatedAngle = ((angle + 270) % 360)
        val angleInRadians = rotatedAngle * 0.017453292519943295
        val cx = radius + Math.cos(angleInRadians) * (radius - distanceInset)
        val cy = radius + Math.sin(angleInRadians) * (radius - distanceInset)
        return cx.toFloat() to cy.toFloat()
    }

    /**
     * Scales the icon so that its longer side equals targetSize. For example, with strokeWidth 40
     * and a small view, targetSize is 13.2. A 24×12 icon then has ratio 2 and becomes 13.2 × 6.6,
     * truncated to a 13×6 bitmap.
     */
    private fun loadIcon() {
        if (iconResId == 0) return
        AppCompatResources.getDrawable(this.context, iconResId)?.let {
            val iRatio = it.intrinsicWidth.toFloat() / it.intrinsicHeight
            Timber.v("i width = %s, i height = %s, ratio = %s", it.intrinsicWidth, it.intrinsicHeight, iRatio)
            val targetSize = strokeWidth * (if (large) 0.76f else 0.33f)
            val (targetWidth, targetHeight) = if (it.intrinsicWidth > it.intrinsicHeight) {
                targetSize to targetSize / iRatio
            } else {
                targetSize * iRatio to targetSize
            }
            // If either side truncates to 0, for example when strokeWidth is 0, the previous
            // iconBitmap is kept.
            if (targetWidth.toInt() > 0 && targetHeight.toInt() > 0) iconBitmap =
                drawableToBitmap(it, targetWidth.toInt(), targetHeight.toInt())
        }

    }

    /**
     * Reads the attributes in the order of StyleableAttributes.ATTRIBUTE_IDS. Any attribute that
     * is absent falls back to the default shown on its line.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet) {
        val typedArray: TypedArray =
            context.obtainStyledAttributes(attrs, StyleableAttributes.ATTRIBUTE_IDS, defStyleAttr, 0)
        // Indices into StyleableAttributes.ATTRIBUTE_IDS
        backgroundColor =
            typedArray.getColor(0, Color.GRAY)
        progressColor =
            typedArray.getColor(5, Color.BLUE)
        strokeWidthPercent =
            typedArray.getFloat(7, 0f)
        // Read as a float and truncated, so 60.9 becomes 60.
        maxValue = typedArray.getFloat(4, 60f).toInt()
        iconResId = typedArray.getResourceId(2, 0)
        showText = typedArray.getBoolean(6, true)
        large = typedArray.getBoolean(3, false)

        // Runs while strokeWidth is still 0; onDraw later updates the stroke width of the progress
        // and background paints.
        initPaints()

        // The TypedArray must not be read after recycling, so every value is copied out before
        // this call.
        typedArray.recycle()
    }

    /**
     * EXACTLY takes the spec size. AT_MOST takes the smaller of the spec and minSize, so AT_MOST
     * 500 with minSize 20 gives 20. UNSPECIFIED takes minSize.
     */
    private fun measureSize(minSize: Int, measureSpec: Int): Int {
        var result: Int
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else if (specMode == MeasureSpec.AT_MOST) {
            //Wrap_content
            result = specSize.coerceAtMost(minSize)
        } else {
            result = minSize
        }
        // Can only happen under EXACTLY or AT_MOST, when the parent offers less than minSize.
        if (result < minSize) Timber.w("The view is too small, the content might get cut")
        return result
    }

    private fun initBackgroundPaint() {
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = backgroundColor
            style = Paint.Style.STROKE
            strokeWidth = this@CircleProgressBar.strokeWidth
            // Square ends here, round ends on the progress arc, so only the progress arc shows
            // rounded ends.
            strokeCap = Paint.Cap.SQUARE
        }
    }

    private fun initIconPaint() {
        iconPaint = Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            // Scaled by density: 20 or 14 units, multiplied by the screen density.
            textSize = (if(large) 20 else 14) * density
        }
    }

    private fun initPaints() {
        initProgressPaint()
        initBackgroundPaint()
        initShadowPaint()
        initIconPaint()
    }

    private fun initProgressPaint() {
        progressBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = progressColor
            style = Paint.Style.STROKE
            strokeWidth = this@CircleProgressBar.strokeWidth
            strokeCap = Paint.Cap.ROUND
        }
    }

    /**
     * A thin stroke in the background colour with a white, blurred, offset shadow. It is used only
     * for the completion cap at the end of onDraw.
     */
    private fun initShadowPaint() {
        shadowPaint = Paint().apply {
            isAntiAlias = true
            color = backgroundColor
            strokeWidth = 2f
            style = Paint.Style.STROKE

            setShadowLayer(25f,10f,10f,Color.WHITE)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Requires the parent to be a View. For example, a parent width of 400 with a percent of
        // 0.1 gives strokeWidth 40.
        if (strokeWidthPercent > 0) {
            strokeWidth = (parent as View).width * strokeWidthPercent
        }
        // Both paints are updated on every frame, because strokeWidth can change with the parent's
        // width.
        progressBarPaint.strokeWidth = this@CircleProgressBar.strokeWidth
        backgroundPaint.strokeWidth = this@CircleProgressBar.strokeWidth
        // Uses the smaller side; onMeasure already makes the view square.
        radius = (min(width, height) / 2f)
        Timber.v("onDraw: width = %s, height = %s", width, height)

        // Rebuilds the icon bitmap on each draw, so a new icon or stroke width shows up on the
        // next draw.
        loadIcon()
        // Insets the bounds by half the stroke so the stroke stays inside the square. For example,
        // radius 100 and stroke 40 give bounds from 20 to 180.
        arcBounds.apply {
            set(
                this@CircleProgressBar.strokeWidth / 2f,
                this@CircleProgressBar.strokeWidth / 2f,
                radius * 2f - this@CircleProgressBar.strokeWidth / 2f,
                radius * 2f - this@CircleProgressBar.strokeWidth / 2f
            )
        }

        // The sweep is a full 360 degrees, so the whole ring is drawn whatever the start angle.
        canvas.drawArc(arcBounds, progressValue, 360f, false, backgroundPaint)

        // Starts at 270, the top, and sweeps clockwise. For example, progress 15 out of 60 gives
        // 90 degrees. The 0.1 floor keeps a small rounded dot visible at zero. A positive maxValue
        // is expected.
        canvas.drawArc(
            arcBounds,
            270f,
            max(.1f, 360 * (progressValue / maxValue)),
            false,
            progressBarPaint
        )
        // The same proportion as the sweep, so 15 out of 60 gives 90. Progress at or above
        // maxValue reaches 360 or more.
        val angle = 360f / maxValue * progressValue

        // This is the arc's tip, on the ring's centre line.
        val (cx, cy) = pointOnCircle(angle, this@CircleProgressBar.strokeWidth / 2f)

        if (showText) {
            val text = progressValue.toInt().toString()
            val textMarginMultiplier = if (large) textBounds.height() / 2f else textBounds.height() * 1.4f

            iconPaint.getTextBounds(text, 0, text.length, textBounds)
            // Centres the text horizontally on the tip and places it below the tip.
            canvas.drawText(
                text,
                cx - (textBounds.width() / 2),
                cy + textMarginMultiplier,
                iconPaint
            )
        }

        //Target center of the icon
        val (iconOffsetX, iconOffsetY) = pointOnCircle(if (large) 0f else angle, this@CircleProgressBar.strokeWidth / 2f)

        // A small icon is centred horizontally on the tip and sits 1.2 of its height above it. A
        // large icon is pinned to the top of the ring and centred vertically there.
        iconBitmap?.let {
            val iconMarginXMultiplier = it.width / 2f
            val iconMarginYMultiplier = if (!large) 1.2f else 0.5f
            canvas.drawBitmap(
                it,
                iconOffsetX - iconMarginXMultiplier,
                iconOffsetY - it.height * iconMarginYMultiplier,
                iconPaint
            )
        }

        // The cap is a 180-degree arc in a stroke-sized square centred on the tip, starting at
        // angle + 270.
        if (angle >= 360f) //Half a shadow at the arc's end once the circle is complete
            canvas.drawArc(
                cx - this@CircleProgressBar.strokeWidth / 2f,
                cy - this@CircleProgressBar.strokeWidth / 2f,
                cx + this@CircleProgressBar.strokeWidth / 2f,
                cy + this@CircleProgressBar.strokeWidth / 2f,
                angle + 270f,
                180f,
                false,
                shadowPaint
            )
    }

    /**
     * Margins are only logged; they do not affect the size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val margin: Int =
            if (layoutParams is ViewGroup.MarginLayoutParams)
                (layoutParams as ViewGroup.MarginLayoutParams).let { it.rightMargin + it.leftMargin }
            else
                0
        val minWidth: Int = suggestedMinimumWidth + this.paddingLeft + this.paddingRight
        val minHeight: Int = suggestedMinimumHeight + paddingTop + paddingBottom
        val width = measureSize(minWidth, widthMeasureSpec)
        val height = measureSize(minHeight, heightMeasureSpec)

        val size = min(width, height)
        Timber.v(
            "CircleProgress: width = %s, height = %s, margin = %s",
            width,
            height,
            margin
        )

        // Both dimensions become the smaller measured side, which gives onDraw a square.
        setMeasuredDimension(size, size)
    }

    @Keep
    fun setIcon(iconId: Int) {
        Timber.d("setIcon(%s)",iconId)
        // Does not invalidate; loadIcon picks the new resource up on the next draw.
        this.iconResId = iconId
    }

    @Keep
    fun setProgress(progress: Float) {
        this.progressValue = progress
        // postInvalidate can be called from any thread and schedules a redraw.
        postInvalidate()
    }

    // BalanceFragment sets the progress in whole minutes
    var progress: Int
        get() = progressValue.toInt()
        set(value) = setProgress(value.toFloat())

    @Keep
    fun setProgressColor(progressColor: Int) {
        Timber.d("setProgressColor(%s)",progressColor)

        this.progressColor = progressColor
        initProgressPaint()
    }


    @Keep
    fun setStrokeWidthPercent(strokeWidthPercent: Float) {
        // Does not invalidate; onDraw applies the new value on the next draw.
        this.strokeWidthPercent = strokeWidthPercent
    }
}
