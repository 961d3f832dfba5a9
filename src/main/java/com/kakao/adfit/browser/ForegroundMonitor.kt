/*
 * Keeps a per-activity lifecycle record so callers can ask whether any activity, or a given one,
 * is started or resumed. LifecycleTracker receives the application's activity callbacks once
 * register or init has run, and updates a list of ActivityState entries under one lock; the query
 * methods scan the same list under that lock. Entries hold activities weakly and use numeric
 * states: 1 stopped, 2 started or paused, 3 resumed. Because of this ordering, a resumed activity
 * also counts as started. Entries are created by the first state callback for an activity and
 * removed on destroy, when collected ones are also pruned.
 */
package com.kakao.adfit.browser

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

object ForegroundMonitor {
    private val lifecycleCallbacks = LifecycleTracker()
    private var registered = AtomicBoolean(false)

    val isAnyResumed: Boolean
        get() = lifecycleCallbacks.hasResumedActivity()

    val isAnyStarted: Boolean
        get() = lifecycleCallbacks.hasStartedActivity()

    /**
     * 애플리케이션에 ActivityLifecycleCallbacks를 등록하여 Activity 상태를 모니터링 합니다.
     * 한 번만 등록됩니다.
     */
    fun register(application: Application) {
        // compareAndSet lets only the first caller register, so the callbacks are never added
        // twice, even if calls race.
        if (registered.compareAndSet(false, true)) {
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        }
    }

    fun init(context: Context){
        if(!registered.get()){
            // The cast throws ClassCastException if the application context is not an Application;
            // a race with register is settled by compareAndSet there.
            register(context.applicationContext as Application)
        }
    }

    /**
     * 특정 Activity가 시작된 상태인지 확인합니다.
     *
     * @param activity 확인할 Activity
     * @return 시작 여부 (STARTED, RESUMED, PAUSED 상태 -> true. CREATED, STOPPED 상태 -> false)
     */
    fun isActivityStarted(activity: Activity): Boolean {
        return lifecycleCallbacks.isActivityStarted(activity)
    }

    class LifecycleTracker : Application.ActivityLifecycleCallbacks {
        @Transient
        private val lock = Any()
        private var states: ArrayList<ActivityState> = ArrayList()

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Adds no state entry; it only hands the created activity's application context to
            // ContextProvider.
            activity.applicationContext?.let {
                ContextProvider.initialize(it)
            }
        }

        override fun onActivityPaused(activity: Activity) = runSynchronized(activity, "paused") {
            // An activity with no entry yet is added with the new state; return@runSynchronized
            // leaves only the lambda, not the callback.
            val state = states.firstOrNull { it.activity == activity } ?: run {
                states.add(ActivityState(activity, 2))
                return@runSynchronized
            }
            state.state = 2
        }

        override fun onActivityResumed(activity: Activity) = runSynchronized(activity, "resumed") {
            val state = states.firstOrNull { it.activity == activity } ?: run {
                states.add(ActivityState(activity, 3))
                return@runSynchronized
            }
            state.state = 3
        }

        override fun onActivityStarted(activity: Activity) = runSynchronized(activity, "started") {
            val state = states.firstOrNull { it.activity == activity } ?: run {
                states.add(ActivityState(activity, 2))
                return@runSynchronized
            }
            state.state = 2
        }

        override fun onActivityStopped(activity: Activity) = runSynchronized(activity, "stopped") {
            val state = states.firstOrNull { it.activity == activity } ?: run {
                states.add(ActivityState(activity, 1))
                return@runSynchronized
            }
            state.state = 1
        }

        override fun onActivitySaveInstanceState(activity: Activity, savedInstanceState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) = runSynchronized(activity, "destroyed") {
            val index = states.indexOfFirst { it.activity == activity }
            if (index >= 0) {
                // The entry is set to -1 as it is dropped, so anyone still holding that
                // ActivityState sees it as neither started nor resumed.
                states.removeAt(index).updateState(-1)
            }
            removeDeadStates()
        }

        /**
         * Every state change runs under lock, the same monitor the query methods take, so the list
         * is never mutated while being scanned.
         */
        private fun runSynchronized(activity: Activity, tag: String, lambda: () -> Unit) = synchronized(lock) {
            lambda()
        }

        fun hasResumedActivity(): Boolean = synchronized(lock) {
            states.any { it.isResumed }
        }

        fun hasStartedActivity(): Boolean = synchronized(lock) {
            states.any { it.isStarted }
        }

        fun isActivityStarted(activity: Activity): Boolean {
            // Returns false when the activity has no entry, for example one never seen or already
            // destroyed.
            val state = synchronized(lock) { states.find { it.activity == activity } } ?: return false
            return state.isStarted
        }

        private fun removeDeadStates() {
            states.removeAll { !it.isAlive }
        }
    }

    /**
     * state 값: 1 = stopped, 2 = started/paused, 3 = resumed, -1 = destroyed
     */
    class ActivityState(activity: Activity, initialState: Int) {
        private val activityRef = WeakReference(activity)

        var state: Int = initialState

        val activity: Activity?
            get() = activityRef.get()

        fun updateState(newState: Int) {
            state = newState
        }

        val isAlive: Boolean
            get() = activity != null

        /**
         * For example, a paused activity has state 2, so isStarted is true and isResumed is false;
         * a collected activity is neither, whatever its state.
         */
        val isResumed: Boolean
            get() = isAlive && state >= 3

        val isStarted: Boolean
            get() = isAlive && state >= 2
    }
}
