// Part of the ad library, written here from its callers.
package com.kakao.adfit.util

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {
    // Nested objects become maps, arrays lists, and JSON null becomes null.
    fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { toValue(json.get(it)) }

    private fun toValue(value: Any?): Any? =
        when (value) {
            is JSONObject -> toMap(value)
            is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
}
