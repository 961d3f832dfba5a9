// Part of the ad library, written here from its callers.
package com.kakao.adfit.browser

interface Disposable {
    val isDisposed: Boolean

    fun dispose()
}
