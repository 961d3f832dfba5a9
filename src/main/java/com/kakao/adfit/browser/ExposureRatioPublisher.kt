/*
 * Polls how much of a view is exposed and pushes that ratio to every live subscription through a
 * main-looper Handler. notifyObservers computes the ratio, logs when it changes and emits it.
 * While running is true and subscriptions exist, it then posts itself again after intervalMs. The
 * loop starts when a first subscription arrives while running, or when setRunning(true) finds
 * subscribers. Stopping, or losing the last subscriber, emits 0 and clears pending callbacks.
 */
package com.kakao.adfit.browser

import com.kakao.adfit.util.AdLogger
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 뷰의 노출 비율을 다수의 구독자에게 전달하는 퍼블리셔입니다.
 *
 * - 기본 500ms 간격으로 노출 비율을 계산하여 구독자에게 전달합니다.
 * - 구독자가 없으면 내부 타이머를 동작하지 않도록 자동으로 제어합니다.
 * - 노출 비율이 변경될 때마다 로그를 출력합니다.
 */
internal class ExposureRatioPublisher(
    private val name: String,
    private val targetView: View,
    private val visibleRatio: Float = 0.5f,
    private val exposedRatio: Float = ExposureTracker.getMinExposureRatio(targetView.context),
    private val intervalMs: Long = 500L
) {
    private val handler = Handler(Looper.getMainLooper())
    private val subscriptions = CopyOnWriteArrayList<ExposureSubscription>()
    private var running: Boolean = false
    /**
     * -1 is never a computed ratio, so the next computation always counts as a change and is
     * logged; for example, a first result of 0f logs "not exposed".
     */
    private var lastRatio: Float = -1f

    fun subscribe(onNext: (Float) -> Unit): Disposable =
        ExposureSubscription(this, onNext).also { addSubscription(it) }

    fun setRunning(running: Boolean) {
        if (this.running == running) return
        this.running = running
        lastRatio = -1f
        // With no subscribers, nothing is started or reset here; the loop begins later in
        // addSubscription.
        if (subscriptions.isEmpty()) return
        if (running) {
            notifyObservers()
        } else {
            resetRatio()
        }
    }

    private fun addSubscription(subscription: ExposureSubscription) {
        val wasEmpty = subscriptions.isEmpty()
        if (running && wasEmpty) {
            lastRatio = -1f
            // Only the change from empty to non-empty starts the loop. It is posted, so the
            // subscription added below is already listed when the first ratio is emitted, and it
            // re-checks state in case it changed before running.
            handler.post { if (running && subscriptions.isNotEmpty()) notifyObservers() }
        }
        subscriptions.add(subscription)
    }

    private fun removeSubscription(subscription: ExposureSubscription) {
        if (subscriptions.isEmpty()) return
        subscriptions.remove(subscription)
        // While running with subscribers left, polling continues; otherwise the remaining
        // subscribers receive 0 and pending polls are dropped.
        if (!running || subscriptions.isEmpty()) {
            resetRatio()
        }
    }

    private fun computeRatio(): Float {
        // Yields 0 when the screen is both non-interactive and locked, or when the view's window
        // lacks focus.
        if (!ScreenState.isInteractive(targetView.context) && ScreenState.isLocked(targetView.context)) return 0f
        if (!targetView.hasWindowFocus()) return 0f
        return ExposureCalculator.calculateVisibleRatio(targetView, exposedRatio)
    }

    private fun notifyObservers() {
        val ratio = computeRatio()
        if (lastRatio != ratio) {
            lastRatio = ratio

            if (ratio > 0) {
                val formatted = String.format("%.2f%%", ratio * 100)
                AdLogger.d("$name is exposed: ratio = $formatted")
            } else {
                AdLogger.d("$name is not exposed")
            }
        }
        subscriptions.forEach { it.emit(ratio) }
        if (running && subscriptions.isNotEmpty()) {
            handler.postDelayed({ notifyObservers() }, intervalMs)
        }
    }

    private fun resetRatio() {
        subscriptions.forEach { it.emit(0f) }
        handler.removeCallbacksAndMessages(null)
    }

    private class ExposureSubscription(
        private val parent: ExposureRatioPublisher,
        private val downstream: (Float) -> Unit
    ) : Disposable {
        var disposed: Boolean = false
            private set

        override val isDisposed: Boolean
            get() = disposed

        override fun dispose() {
            // A second dispose returns here, so removeSubscription runs at most once per
            // subscription.
            if (disposed) return
            disposed = true
            parent.removeSubscription(this)
        }

        fun emit(ratio: Float) {
            if (disposed) return
            downstream(ratio)
        }
    }
}
