// Part of the ad library, written here from its callers: the base of the ad's view binders.
package com.kakao.adfit.view

abstract class AdViewBase {
    // Called when the ad's views are let go.
    abstract fun onRelease()
}
