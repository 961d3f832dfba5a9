// Part of the ad library, written here from its callers: VAST durations.
package com.kakao.adfit.vast

object DurationParser {
    private val pattern = Regex("""(\d+):([0-5]?\d):([0-5]?\d)(?:\.(\d{1,3}))?""")

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" in milliseconds; 0 for a missing or malformed duration.
     */
    fun parse(duration: String?): Long {
        val match = duration?.trim()?.let { pattern.matchEntire(it) } ?: return 0L
        val (hours, minutes, seconds, millis) = match.destructured
        return ((hours.toLong() * 60 + minutes.toLong()) * 60 + seconds.toLong()) * 1000 +
            millis.padEnd(3, '0').toLong()
    }
}
