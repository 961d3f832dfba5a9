// Stand-in for the ad service's callbacks: holds the source it is made from.
package com.kakao.adfit.common

class Callbacks private constructor(val source: CallbackSource?) {
    companion object {
        fun from(source: CallbackSource?): Callbacks = Callbacks(source)
    }
}
