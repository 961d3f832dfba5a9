package com.kakao.adfit.browser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

// State: 0 = waiting, 1 = started, 2 = cancelled.
class JobGuard {
    /**
     * The state only leaves 0, moving to 1 or 2, and never returns.
     */
    private val state = AtomicInteger(0)
    private var job: Job? = null

    companion object Launcher {
        fun launch(
            context: CoroutineContext,
            block: suspend JobGuard.() -> Unit,
        ): JobGuard? {
            val guard = JobGuard()
            val started =
                CoroutineScope(context).launch {
                    // The block runs with the guard as receiver once the job is handed over, and
                    // calls tryStart() itself when it is done; until then tryCancel() can end it.
                    if (guard.awaitJob()) {
                        guard.block()
                    }
                }
            guard.setJob(started)
            // Null when the guard left the waiting state before this check, because the caller
            // could no longer cancel it.
            return if (guard.isIdle()) guard else null
        }
    }

    fun setJob(newJob: Job?) {
        if (newJob == null || isIdle()) {
            job = newJob
        } else if (state.get() == 2) {
            newJob.cancel()
        }
    }

    fun tryStart(): Boolean =
        if (state.compareAndSet(0, 1)) {
            // Once started, the reference is dropped; tryCancel fails anyway because the state is
            // no longer 0.
            job = null
            true
        } else {
            false
        }

    fun isIdle(): Boolean = state.get() == 0

    suspend fun awaitAndStart(): Boolean = awaitJob() && tryStart()

    // Waits until the launched job has been handed over, unless the state changes first.
    suspend fun awaitJob(): Boolean {
        while (state.get() == 0) {
            if (job != null) return true
            // Polls every 1 ms until setJob has stored the job.
            delay(1L)
        }
        return false
    }

    fun tryCancel(): Boolean =
        if (state.compareAndSet(0, 2)) {
            job?.cancel()
            setJob(null)
            true
        } else {
            false
        }
}
