// Stand-in for the ad service's url resolver: no ad server exists here, so a url stays as given.
package com.kakao.adfit.browser

object AdUrlResolver {
    fun resolve(url: String): String? = url
}
