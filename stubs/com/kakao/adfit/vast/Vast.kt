// Stand-in for a parsed VAST document: holds the duration text it is given.
package com.kakao.adfit.vast

class Vast(val duration: String?)
