/*
 * Turns a parent's measure specs into exact specs that hold the view at a width-to-height ratio,
 * within optional max sizes, the usable display area and two thirds of the display height.
 * onMeasure only stores the result, which a caller reads through getWidthSpec and getHeightSpec.
 * The attach listener supplies the Display the sizing needs, and the layout listener posts another
 * layout whenever the ratio last used in onMeasure differs from the current one. Each setter
 * requests a new layout only when its value changes.
 */
package com.kakao.adfit.browser

import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.WindowInsets

class ViewSizer
    @JvmOverloads
    constructor(
        private val view: View,
        ratio: Float = 16f / 9f,
        private var maxWidth: Int = 0,
        private var maxHeight: Int = 0,
    ) {
        // Null until attached and again after detach; onMeasure then keeps only the clamped specs.
        private var display: Display? = null
        private var ratio: Float = ratio
        private var widthSpec = 0
        private var heightSpec = 0
        // Ratio used by the last onMeasure; starts at 0, so it differs from any positive ratio
        // until the first measure.
        private var measuredRatio = 0f
        private val metrics = DisplayMetrics()

        private val onAttachStateChangeListener =
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    setDisplay(v.display)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    setDisplay(null)
                }
            }

        private val onLayoutChangeListener =
            View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (!hasRatioChanged()) return@OnLayoutChangeListener
                // Posting defers requestLayout until the layout pass this listener runs in has
                // finished.
                v.post { layoutView(v) }
            }

        init {
            view.addOnAttachStateChangeListener(onAttachStateChangeListener)
            view.addOnLayoutChangeListener(onLayoutChangeListener)
        }

        private fun setDisplay(display: Display?) {
            this.display = display
        }

        private fun layoutView(view: View) {
            view.requestLayout()
        }

        private fun hasRatioChanged(): Boolean {
            return measuredRatio != ratio
        }

        fun setMaxSize(
            width: Int,
            height: Int,
        ) {
            setMaxWidth(width)
            setMaxHeight(height)
        }

        // Since each max setter requests its own layout, setMaxSize can trigger two requests.
        fun setMaxWidth(width: Int) {
            if (maxWidth == width) return
            maxWidth = width
            view.requestLayout()
        }

        fun setMaxHeight(height: Int) {
            if (maxHeight == height) return
            maxHeight = height
            view.requestLayout()
        }

        fun setRatioFromPixels(
            width: Int,
            height: Int,
        ) {
            setRatioFromSize(width.toFloat(), height.toFloat())
        }

        fun setRatioFromSize(
            aspectWidth: Float,
            aspectHeight: Float,
        ) {
            // Example: 1920 by 1080 gives about 1.778; a zero or negative side gives 0, which
            // turns ratio sizing off in onMeasure.
            val ratio =
                if (aspectWidth > 0f && aspectHeight > 0f) {
                    aspectWidth / aspectHeight
                } else {
                    0f
                }
            setRatio(ratio)
        }

        fun setRatio(ratio: Float) {
            // Exact float comparison; an unchanged ratio requests no layout.
            if (this.ratio == ratio) return
            this.ratio = ratio
            view.requestLayout()
        }

        fun getMaxHeight(): Int = maxHeight

        fun getMaxWidth(): Int = maxWidth

        fun getRatio(): Float = ratio

        fun getWidthSpec(): Int = widthSpec

        fun getHeightSpec(): Int = heightSpec

        // Sizes the view to the ratio, bounded by the usable screen and two thirds of the screen height.
        fun onMeasure(
            widthMeasureSpec: Int,
            heightMeasureSpec: Int,
        ) {
            val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
            val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
            // When the parent fixes both sides, the specs pass through unchanged and the max
            // limits are ignored too.
            if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
                // The ratio is still recorded so the layout listener stops requesting layouts.
                storeMeasureState(
                    measuredRatio = ratio,
                    widthSpec = widthMeasureSpec,
                    heightSpec = heightMeasureSpec,
                )
                return
            }
            // Max sizes are applied before the ratio, so a ratio of 0 or a missing display still
            // honours them.
            var adjustedWidthSpec = clampSpec(widthMeasureSpec, widthMode, maxWidth)
            var adjustedHeightSpec = clampSpec(heightMeasureSpec, heightMode, maxHeight)
            val currentRatio = ratio
            // A ratio of 0 or less, as setRatioFromSize produces for bad sizes, skips ratio
            // sizing.
            if (currentRatio <= 0f) {
                storeMeasureState(
                    measuredRatio = currentRatio,
                    widthSpec = adjustedWidthSpec,
                    heightSpec = adjustedHeightSpec,
                )
                return
            }
            val currentDisplay =
                display ?: run {
                    storeMeasureState(
                        measuredRatio = currentRatio,
                        widthSpec = adjustedWidthSpec,
                        heightSpec = adjustedHeightSpec,
                    )
                    return
                }
            // Real metrics cover the whole screen including system bar areas, so the insets below
            // are subtracted to get the usable size.
            currentDisplay.getRealMetrics(metrics)
            var realDisplayWidth = metrics.widthPixels
            var realDisplayHeight = metrics.heightPixels
            val sdkInt = Build.VERSION.SDK_INT
            val rootWindowInsets = view.rootWindowInsets
            if (rootWindowInsets != null && rootWindowInsets.hasInsets()) {
                // API 30 and later use typed insets, API 29 reads the Insets object, and earlier
                // levels use the deprecated per-side values.
                if (sdkInt >= Build.VERSION_CODES.R) {
                    val insets =
                        rootWindowInsets.getInsets(
                            WindowInsets.Type.systemBars() or
                                WindowInsets.Type.navigationBars(),
                        )
                    realDisplayWidth -= insets.left + insets.right
                    realDisplayHeight -= insets.top + insets.bottom
                } else if (sdkInt < Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    realDisplayWidth -= rootWindowInsets.systemWindowInsetLeft + rootWindowInsets.systemWindowInsetRight

                    @Suppress("DEPRECATION")
                    realDisplayHeight -= rootWindowInsets.systemWindowInsetTop + rootWindowInsets.systemWindowInsetBottom
                } else {
                    val systemWindowInsets = rootWindowInsets.systemWindowInsets
                    realDisplayWidth -= systemWindowInsets.left + systemWindowInsets.right
                    realDisplayHeight -= systemWindowInsets.top + systemWindowInsets.bottom
                }
            }
            // Reuses the same DisplayMetrics object, now filled with the app-visible display size
            // rather than the real one.
            currentDisplay.getMetrics(metrics)
            val metricsWidth = metrics.widthPixels
            val metricsHeight = metrics.heightPixels
            // The smaller of real width and height bases the width on the shorter screen side.
            // Example: 1080 by 2340 with 63 and 126 pixel top and bottom insets gives 1080 by
            // 2151; with app width 1080 the width is 1080 before any parent limit.
            var candidateMaxWidth = minOf(realDisplayWidth, realDisplayHeight, metricsWidth)
            if (View.MeasureSpec.getMode(adjustedWidthSpec) != View.MeasureSpec.UNSPECIFIED) {
                candidateMaxWidth = minOf(candidateMaxWidth, View.MeasureSpec.getSize(adjustedWidthSpec))
            }
            // Without a positive display size the spec's own size is used; when that is also 0,
            // the clamped specs are stored unchanged.
            if (candidateMaxWidth <= 0) {
                candidateMaxWidth = View.MeasureSpec.getSize(adjustedWidthSpec)
                if (candidateMaxWidth <= 0) {
                    storeMeasureState(
                        measuredRatio = currentRatio,
                        widthSpec = adjustedWidthSpec,
                        heightSpec = adjustedHeightSpec,
                    )
                    return
                }
            }
            // Rounds to nearest: at ratio 16/9 a width of 1080 gives 607.5 + 0.5, so 608.
            var candidateHeight = (candidateMaxWidth / currentRatio + 0.5f).toInt()
            if (View.MeasureSpec.getMode(adjustedHeightSpec) != View.MeasureSpec.UNSPECIFIED) {
                // Example: an at-most height of 500 with 2274 app pixels gives a cap of min(500,
                // 1516) = 500; 608 exceeds it, so height becomes 500 and width 500 × 1.778 + 0.5,
                // so 889.
                val cappedHeight = minOf(View.MeasureSpec.getSize(adjustedHeightSpec), (metricsHeight * 2) / 3)
                if (candidateHeight > cappedHeight) {
                    candidateHeight = cappedHeight
                    candidateMaxWidth = (cappedHeight * currentRatio + 0.5f).toInt()
                }
            }
            // Sides the parent fixed keep their spec; the others become exact sizes from the
            // computation.
            if (widthMode != View.MeasureSpec.EXACTLY) {
                adjustedWidthSpec = View.MeasureSpec.makeMeasureSpec(candidateMaxWidth, View.MeasureSpec.EXACTLY)
            }
            if (heightMode != View.MeasureSpec.EXACTLY) {
                adjustedHeightSpec = View.MeasureSpec.makeMeasureSpec(candidateHeight, View.MeasureSpec.EXACTLY)
            }
            storeMeasureState(
                measuredRatio = currentRatio,
                widthSpec = adjustedWidthSpec,
                heightSpec = adjustedHeightSpec,
            )
        }

        private fun clampSpec(
            spec: Int,
            mode: Int,
            maxSize: Int,
        ): Int {
            // An unspecified side becomes at most maxSize, and an at-most side takes the smaller
            // of the two limits.
            if (maxSize <= 0 || mode == View.MeasureSpec.EXACTLY) {
                return spec
            }
            // Example with maxSize 300: UNSPECIFIED becomes AT_MOST 300, AT_MOST 500 becomes
            // AT_MOST 300, and AT_MOST 200 stays AT_MOST 200.
            val targetSize =
                if (mode == View.MeasureSpec.UNSPECIFIED) {
                    maxSize
                } else {
                    minOf(maxSize, View.MeasureSpec.getSize(spec))
                }
            return View.MeasureSpec.makeMeasureSpec(targetSize, View.MeasureSpec.AT_MOST)
        }

        private fun storeMeasureState(
            measuredRatio: Float,
            widthSpec: Int,
            heightSpec: Int,
        ) {
            // This stored ratio is what hasRatioChanged compares against on the next layout.
            this.measuredRatio = measuredRatio
            this.widthSpec = widthSpec
            this.heightSpec = heightSpec
        }
    }
