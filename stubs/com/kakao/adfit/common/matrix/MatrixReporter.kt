// Stand-in for the ad service's error reporter: no server exists here, so errors are only logged.
package com.kakao.adfit.common.matrix

import com.kakao.adfit.util.AdLogger

object MatrixReporter {
    fun report(t: Throwable) {
        AdLogger.log("error: $t")
    }
}
