// Part of the ad library, written here from its callers: keeps the application context.
package com.kakao.adfit.browser

import android.content.Context

object ContextProvider {
    var context: Context? = null
        private set

    fun initialize(context: Context) {
        this.context = context.applicationContext ?: context
    }
}
