/*
 * Opens URLs outside the in-app WebView through ACTION_VIEW intents and decides when that is
 * needed: plain http that the network security policy blocks, WebView errors that read as blocked
 * cleartext, and a once-a-day default-browser open for URLs with rwb=1. It also keeps an SDK id
 * and the last rwb timestamp in its own preferences file, which getPreferences fills from the
 * default preferences on first use. String entry points parse first and return false when parsing
 * fails. The Uri methods decide and then hand off to openExternal or openDefaultUrl, which return
 * false instead of throwing.
 */
package com.kakao.adfit.browser

import com.kakao.adfit.util.AdLogger
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.security.NetworkSecurityPolicy
import android.text.format.DateUtils
import android.webkit.WebViewClient
import com.kakao.adfit.common.matrix.MatrixReporter
import java.util.UUID

object BrowserLauncher {
    private var defaultFlag: Boolean? = null
    private var cleartextFlag: Boolean? = null
    /**
     * Set after the first getPreferences call whether or not anything was copied, so the default
     * preferences are checked only once while this object lives.
     */
    private var migrated = false

    fun setDefaultFlag(value: Boolean?) {
        defaultFlag = value
    }

    fun setCleartextFlag(value: Boolean?) {
        cleartextFlag = value
    }

    fun getDefaultFlag(): Boolean? = defaultFlag

    fun getCleartextFlag(): Boolean? = cleartextFlag

    fun getBaseUrl(): String = AdUrlResolver.resolve("https://ads.example/").orEmpty()

    /**
     * Skips the cleartext check that openExternalUrl applies; false when parsing fails or no
     * activity handles the URL.
     */
    fun openExternalUrlUnchecked(
        context: Context,
        url: String,
    ): Boolean = parseUri(url)?.let { openExternal(context, it) } ?: false

    fun openExternalUrl(
        context: Context,
        url: String,
    ): Boolean = parseUri(url)?.let { tryOpenExternal(context, it) } ?: false

    fun getOrCreateSdkId(context: Context): String {
        val prefs = getPreferences(context)
        val sdkId = prefs.getString("adfit-sdkid", null)
        // A missing or blank id is replaced by a random UUID; apply() writes asynchronously, so
        // the new id is returned before it reaches disk.
        if (!sdkId.isNullOrBlank()) return sdkId

        val newSdkId = UUID.randomUUID().toString()
        prefs.edit().putString("adfit-sdkid", newSdkId).apply()
        return newSdkId
    }

    /**
     * 0 when never recorded, which lets the daily check in handleRwbUrl pass.
     */
    fun getRwbTimestamp(context: Context): Long = getPreferences(context).getLong("adfit-rwbdt", 0L)

    fun isUnsafeScheme(url: String): Boolean {
        // Whitespace is stripped first, so a scheme of "java script" counts as javascript. A URL
        // with no scheme, such as a relative path, is unsafe, while "https" passes. Matching is by
        // substring, so any scheme containing data or file is rejected too.
        val scheme =
            parseUri(url)
                ?.scheme
                ?.replace("\\s+".toRegex(), "")
                ?: return true
        return scheme.isEmpty() ||
            scheme.contains("javascript", ignoreCase = true) ||
            scheme.contains("data", ignoreCase = true) ||
            scheme.contains("file", ignoreCase = true)
    }

    // Plain http that the app's network security policy would block in a WebView.
    fun shouldOpenExternal(
        context: Context,
        url: Uri,
    ): Boolean {
        val scheme = url.scheme?.lowercase()
        // All three must hold: http scheme, an app targeting API 26 or later, and a host the
        // policy blocks. A Uri without a host counts as allowed and stays in the WebView.
        return scheme == "http" &&
            context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O &&
            !isCleartextAllowed(url)
    }

    fun shouldOverrideError(
        errorCode: Int,
        description: String?,
        failingUrl: Uri,
    ): Boolean {
        val scheme = failingUrl.scheme?.lowercase()
        if (scheme != "http") return false
        // Non-http failures are left to the WebView; for http, either a cleartext-looking error or
        // a host the policy forbids is enough.
        return isCleartextError(errorCode, description) || !isCleartextAllowed(failingUrl)
    }

    fun handleErrorUrl(
        context: Context,
        errorCode: Int,
        description: String?,
        failingUrl: String,
    ): Boolean = parseUri(failingUrl)?.let { handleError(context, errorCode, description, it) } ?: false

    fun handleError(
        context: Context,
        errorCode: Int,
        description: String?,
        failingUrl: Uri,
    ): Boolean =
        if (shouldOverrideError(errorCode, description, failingUrl)) {
            openExternal(context, failingUrl)
        } else {
            false
        }

    fun handleRwbUrl(
        context: Context,
        url: String,
    ): Boolean {
        return try {
            val lastTimestamp = getRwbTimestamp(context)
            // At most once a day.
            if (System.currentTimeMillis() - lastTimestamp < DateUtils.DAY_IN_MILLIS) return false

            val uri = Uri.parse(url)
            // The timestamp is saved before the open attempt, so a failed open still blocks
            // further tries for a day.
            if (uri.getQueryParameter("rwb") == "1") {
                getPreferences(context).edit().putLong("adfit-rwbdt", System.currentTimeMillis()).apply()
                return openDefaultUrl(context, uri)
            }
            false
        } catch (t: Throwable) {
            // Any failure, including preference access, is reported and turned into false.
            MatrixReporter.report(t)
            false
        }
    }

    private fun openDefaultUrl(
        context: Context,
        uri: Uri,
    ): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).setData(uri)
        return try {
            val resolved = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            // Zero or several handlers give false; only a single handler is used.
            if (resolved.size != 1) return false

            val packageName = resolved.first().activityInfo.packageName
            // Pinning the package sends the intent straight to that one handler.
            intent.setPackage(packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            AdLogger.log("Start Default Browser: $packageName")
            context.startActivity(intent)
            true
        } catch (t: Throwable) {
            false
        }
    }

    fun tryOpenExternal(
        context: Context,
        uri: Uri,
    ): Boolean {
        return if (shouldOpenExternal(context, uri)) {
            openExternal(context, uri)
        } else {
            false
        }
    }

    private fun openExternal(
        context: Context,
        uri: Uri,
    ): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).setData(uri)
        return try {
            val resolved = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            // Unlike openDefaultUrl, any number of handlers is accepted and no package is pinned.
            if (resolved.isEmpty()) return false

            // NEW_TASK lets startActivity work when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            AdLogger.log("Start External Browser")
            context.startActivity(intent)
            true
        } catch (t: Throwable) {
            false
        }
    }

    // Copies the ad id values once from the default preferences when the own file has none yet.
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences {
        val prefs = context.getSharedPreferences("com.kakao.adfit.preference", Context.MODE_PRIVATE)
        if (!migrated) {
            // Copies only when this file lacks the ad id pair and the default file has both;
            // adfit_cached_time is written even when absent, as 0.
            if (!hasAdIdPrefs(prefs)) {
                val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                if (hasAdIdPrefs(defaultPrefs)) {
                    val editor =
                        prefs
                            .edit()
                            .putString("adfit_adid", defaultPrefs.getString("adfit_adid", ""))
                            .putBoolean("adfit_limited", defaultPrefs.getBoolean("adfit_limited", true))
                            .putLong("adfit_cached_time", defaultPrefs.getLong("adfit_cached_time", 0L))
                    // The SDK id and timestamp are copied only if present, so their readers
                    // otherwise keep their empty defaults.
                    if (defaultPrefs.contains("adfit-sdkid")) {
                        editor.putString("adfit-sdkid", defaultPrefs.getString("adfit-sdkid", ""))
                    }
                    if (defaultPrefs.contains("adfit-rwbdt")) {
                        editor.putLong("adfit-rwbdt", defaultPrefs.getLong("adfit-rwbdt", 0L))
                    }
                    editor.apply()
                }
            }
            migrated = true
        }
        return prefs
    }

    private fun hasAdIdPrefs(prefs: SharedPreferences): Boolean {
        return prefs.contains("adfit_adid") && prefs.contains("adfit_limited")
    }

    private fun parseUri(url: String): Uri? =
        try {
            Uri.parse(url)
        } catch (e: Exception) {
            null
        }

    private fun isCleartextAllowed(uri: Uri): Boolean {
        // A Uri with no host is treated as permitted.
        val host = uri.host ?: return true
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(host)
    }

    private fun isCleartextError(
        errorCode: Int,
        description: String?,
    ): Boolean {
        // Only ERROR_UNKNOWN with a description qualifies. The pattern is case-insensitive and "."
        // matches any character, so "Cleartext_Not_Permitted" also matches.
        if (errorCode != WebViewClient.ERROR_UNKNOWN || description == null) return false
        // An exact match returns early; otherwise the regex looks for the phrase anywhere in the
        // description.
        if (description == "ERR_CLEARTEXT_NOT_PERMITTED") return true
        return "cleartext.not.permitted".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(description)
    }
}
