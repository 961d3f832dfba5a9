/*
 * Robolectric tests of how BrowserLauncher handles URLs. They cover sending blocked cleartext URLs
 * to an outside browser, matching cleartext load errors, opening rwb URLs at most once a day,
 * flagging unsafe schemes, and keeping an SDK id and migrated preferences. Browsers are faked by
 * registering ResolveInfo entries for one exact VIEW intent, and launches are read back from the
 * shadow application.
 */
package com.kakao.adfit.browser

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.preference.PreferenceManager
import android.security.NetworkSecurityPolicy
import com.kakao.adfit.browser.BrowserLauncher.getOrCreateSdkId
import com.kakao.adfit.browser.BrowserLauncher.handleErrorUrl
import com.kakao.adfit.browser.BrowserLauncher.handleRwbUrl
import com.kakao.adfit.browser.BrowserLauncher.isUnsafeScheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserLauncherTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val url = "http://ad.test/a?rwb=1"

    /**
     * Registers n fake handler activities in packages b0, b1 and so on, each resolving VIEW for
     * exactly this URL; any other URL resolves to nothing.
     */
    private fun browsers(url: String, n: Int = 1) = repeat(n) {
        shadowOf(ctx.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b$it"; name = "B" } },
        )
    }

    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun opensBlockedCleartextExternally() {
        browsers(url)
        // While cleartext is permitted, the URL is not sent out.
        assertFalse(BrowserLauncher.openExternalUrl(ctx, url))
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false)
        try {
            assertTrue(BrowserLauncher.openExternalUrl(ctx, url))
            assertEquals(url, started().dataString)
            // Even with cleartext blocked, a URL with no registered handler returns false.
            assertFalse(BrowserLauncher.openExternalUrl(ctx, "http://none.test/"))
            // Code -2 with a null description is expected to be handled here, while -1 with null
            // is refused in matchesCleartextErrors.
            assertTrue(handleErrorUrl(ctx, -2, null, url))
        } finally {
            NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true)
        }
    }

    @Test
    fun matchesCleartextErrors() {
        browsers(url)
        assertTrue(handleErrorUrl(ctx, -1, "net::ERR_CLEARTEXT_NOT_PERMITTED", url))
        assertTrue(handleErrorUrl(ctx, -1, "Cleartext not permitted", url))
        // The match depends on the code as well as the text: the same text with -2 is refused, and
        // so is an https URL.
        assertFalse(handleErrorUrl(ctx, -2, "ERR_CLEARTEXT_NOT_PERMITTED", url))
        assertFalse(handleErrorUrl(ctx, -1, null, url))
        assertFalse(handleErrorUrl(ctx, -1, "ERR_CLEARTEXT_NOT_PERMITTED", "https://ad.test/"))
    }

    @Test
    fun opensRwbUrlOnceADay() {
        browsers(url)
        // The "two" URL gets two handlers, and it is expected to be refused even after the daily
        // window reopens.
        browsers("http://ad.test/two?rwb=1", 2)
        assertFalse(handleRwbUrl(ctx, "http://ad.test/a?rwb=0"))
        // The first rwb=1 URL opens in b0, its only handler; repeating it the same day returns
        // false.
        assertTrue(handleRwbUrl(ctx, url))
        assertEquals("b0", started().getPackage())
        assertFalse(handleRwbUrl(ctx, url))
        // The stored time is moved back by one day plus 1 ms, yet both the two-handler URL and url
        // are still expected to return false.
        BrowserLauncher.getPreferences(ctx).edit().putLong("adfit-rwbdt", System.currentTimeMillis() - 86_400_001).commit()
        assertFalse(handleRwbUrl(ctx, "http://ad.test/two?rwb=1"))
        assertFalse(handleRwbUrl(ctx, url))
    }

    @Test
    fun flagsUnsafeSchemes() {
        // A space-split "Java Script", a string with no scheme and the empty string are all
        // expected to count as unsafe; https and intent are not.
        for (u in listOf("javascript:alert(1)", "Java Script:x", "data:text/html,x", "file:///x", "no-scheme", "")) {
            assertTrue(u, isUnsafeScheme(u))
        }
        assertFalse(isUnsafeScheme("https://ad.test/"))
        assertFalse(isUnsafeScheme("intent://ad.test/"))
    }

    @Test
    fun keepsSdkId() {
        val id = getOrCreateSdkId(ctx)
        assertEquals(id, getOrCreateSdkId(ctx))
        // A blank stored id is expected to be replaced by a newly made one.
        BrowserLauncher.getPreferences(ctx).edit().putString("adfit-sdkid", " ").commit()
        assertNotEquals(" ", getOrCreateSdkId(ctx))
    }

    @Test
    fun copiesDefaultPreferencesOnce() {
        // Resets the private static migrated flag so that the copy from the default preferences
        // runs again in this test.
        BrowserLauncher::class.java.getDeclaredField("migrated").apply { isAccessible = true }.setBoolean(null, false)
        val old = PreferenceManager.getDefaultSharedPreferences(ctx)
        old.edit().putString("adfit_adid", "ad").putBoolean("adfit_limited", false).putString("adfit-sdkid", "old").commit()
        assertEquals("old", getOrCreateSdkId(ctx))
        val prefs = BrowserLauncher.getPreferences(ctx)
        assertEquals("ad", prefs.getString("adfit_adid", null))
        assertFalse(prefs.getBoolean("adfit_limited", true))
        assertEquals(0L, BrowserLauncher.getRwbTimestamp(ctx))
        // After migration, clearing the new preferences yields a fresh id, which shows the old
        // default-preferences value is not copied a second time.
        prefs.edit().clear().commit()
        assertNotEquals("old", getOrCreateSdkId(ctx))
    }
}
