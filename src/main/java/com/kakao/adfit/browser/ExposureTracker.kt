package com.kakao.adfit.browser

import com.kakao.adfit.util.AdLogger
import android.content.Context
import android.os.SystemClock
import android.view.View
import com.kakao.adfit.ad.ExposureConfig
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

/**
 * 뷰의 노출 여부를 확인하고, 노출 시작 및 노출이 충족되었음을 알리는 Util 클래스
 * 주기적으로 노출여부를 확인합니다. 일정 기간 이상 노출이 지속되면 해당 뷰를 노출로 판단합니다
 * @property name 트래커의 이름으로, 로그 출력시 사용
 * @property targetView 노출을 확인할 대상 View
 * @property onExposed 노출 시작 콜백
 * @property onViewable 노출 조건 충족 콜백
 * @property ratioConfig 노출 판단 정보
 */
class ExposureTracker private constructor(
    builder: Builder
) {
    private val viewName = builder.name
    private val targetView = builder.targetView
    /**
     * A missing duration defaults to 1,000 ms, and a negative duration becomes 0, so the viewable
     * check then passes on the second sample at or above the threshold.
     */
    private val minViewableDuration = (builder.ratioConfig?.viewableDuration()?.toLong() ?: 1_000L).coerceAtLeast(0)
    private val visibleRatioThreshold = (builder.ratioConfig?.viewableRatio()?.clampRatio() ?: 0.5f)
    private val minWidth = builder.minWidth
    private val minHeight = builder.minHeight
    private val exposureRatio = builder.exposureRatio.clampRatio()
    private val onExposed = builder.onExposed
    private val onViewable = builder.onViewable
    /**
     * The check interval is a fifth of the viewable duration but never less than 500 ms. For
     * example, 1,000 ms gives max(200, 500) = 500, and 5,000 ms gives 1,000.
     */
    private val checkInterval = max(minViewableDuration / 5, 500L)

    private var lastRatio = -1f // 노출이 변경됨을 알리기 위해, 이전 값을 저장
    private var exposureStartTime = -1L // 노출 시작 시간. 0보다 작으면 아직 화면에서 보이지 않는 것으로 판단
    private var trackingJob: JobGuard? = null // 노출 확인 처리를 시작하는 job

    /**
     * 노출 확인 로직이 실행중이지 않다면 노출 확인을 시작합니다.
     */
    fun start() {
        // If the current job's isIdle() is true, it is kept and no second loop is launched.
        if (trackingJob?.isIdle() == true) return

        // 이전에 수행중인 노출 확인 로직이 있다면 종료하고,
        // 새로 노출 확인 작업을 생성합니다
        trackingJob?.tryCancel()
        trackingJob = JobGuard.launch(
            SupervisorJob() + Dispatchers.Main
        ) {
            if (!isIdle()) return@launch

            // Both values are reset so a restarted loop never reuses a start time or ratio from an
            // earlier run.
            exposureStartTime = -1L
            lastRatio = -1f
            while (isIdle()) {
                // 노출 조건이 충족되면 확인을 종료합니다
                if (updateExposure()) break

                // 체크 간격으로 재실행
                delay(checkInterval)
            }
            tryStart()
        }
    }

    /**
     * 현재 수행중인 노출 확인 로직을 종료합니다
     */
    fun stop() {
        trackingJob?.apply {
            tryCancel()
            trackingJob = null
        }
    }

    /**
     * 현재 노출 여부를 확인하고, 조건을 충족하면 콜백 메서드를 실행합니다
     */
    private fun updateExposure(): Boolean {
        // 화면이 보이지 않거나, 윈도우 포커스 변경으로 백그라운드가 된 경우 노출 시간 초기화
        if (!targetView.hasWindowFocus()) {
            lastRatio = -1f
            exposureStartTime = -1L
            return false
        }

        val ratio = ExposureCalculator.calculateExposedRatio(
            targetView,
            minWidth,
            minHeight,
            exposureRatio
        )
        // The old value is captured before lastRatio is overwritten. The -1 sentinel makes the
        // first positive sample count as an exposure start.
        val previousRatio = lastRatio
        if (lastRatio != ratio) {
            lastRatio = ratio
            if (ratio > 0) {
                val formatted = String.format(Locale.getDefault(), "%.2f%%", ratio * 100)
                AdLogger.d("$viewName is exposed: ratio = $formatted")
            } else {
                AdLogger.d("$viewName is not exposed")
            }
        }
        // 노출 시작 상태로 변경되면, 콜백 실행합니다
        if (previousRatio <= 0 && ratio > 0) {
            // This runs on every rise from zero or from the reset value, so it can fire again
            // after focus is lost and regained.
            onExposed()
        }

        // 조건 미달시 노출 시작 시간을 리셋
        if (ratio < visibleRatioThreshold) {
            exposureStartTime = -1L
            return false
        }

        // 노출 시작 시간이 없으면 현재 시간으로 설정
        val now = SystemClock.elapsedRealtime()
        // The first qualifying sample only records the time. With 1,000 ms and a 500 ms interval,
        // onViewable fires on the third check at the earliest.
        if (exposureStartTime <= 0) {
            exposureStartTime = now
            return false
        }

        // 현재 시간과 노출 시작 시간의 차이와 최소 노출 시간 비교
        if (now - exposureStartTime < minViewableDuration) {
            return false
        }
        // 노출 조건 충족 시 콜백 실행
        onViewable()

        // Returning true ends the loop, so onViewable fires at most once per loop run.
        return true
    }

    class Builder(
        val name: String,
        val targetView: View
    ) {
        /**
         * With isInBackground always false, this default is 0f.
         */
        var exposureRatio: Float = getMinExposureRatio(targetView.context)
        var minWidth: Int = DisplayUtil.dpToPx(targetView.context, 200)
        var minHeight: Int = DisplayUtil.dpToPx(targetView.context, 50)
        var ratioConfig: ExposureConfig? = null
        /**
         * Both callbacks are read in the constructor, so build() throws if either is unset.
         */
        lateinit var onExposed: () -> Unit
        lateinit var onViewable: () -> Unit

        fun build() = ExposureTracker(this)
    }

    companion object {
        /**
         * 어플리케이션 백그라운드 여부에 따라 최소 노출 비율을 반환합니다
         *
         * - **Background 상태:** 최소 노출 비율인 72%를 반환합니다.
         * - **Foreground 상태:** 최소 노출 비율 없이, 0%부터 추적합니다.(0%를 뜻하는 0f를 반환)
         */
        fun getMinExposureRatio(context: Context): Float {
            val isBackground = isInBackground(context)
            return when {
                isBackground -> 0.72f
                else -> 0f
            }
        }

        private fun Float.clampRatio(): Float =
            when {
                // NaN fails both the range test and the <= 0 test, so it becomes 1f.
                this in 0f..1f -> this
                this <= 0f -> 0f
                else -> 1f
            }

        // 항상 포그라운드로 간주합니다
        private fun isInBackground(context: Context): Boolean = false
    }
}
