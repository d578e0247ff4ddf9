/*
 * Drives Helper's calls directly and checks each one by what it leaves behind: the intent the
 * activity started, a value read back after a save, or the answer against a faked list of running
 * services.
 */
package com.bravelix.android

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import com.bravelix.android.utils.CommonUtilities
import com.bravelix.android.utils.Helper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helper's calls that no screen uses yet. */
@RunWith(RobolectricTestRunner::class)
class HelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun directionsCallFavoritesAlarmTypeAndRunningServices() {
        // A started activity is needed so the started intents can be read from its shadow.
        val activity = TestApp.start()
        Helper.doDirection(activity, "Toronto", "Ottawa")
        val maps = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals("com.google.android.apps.maps", maps.component!!.packageName)
        // The source and destination go last in the query, in that order.
        assertTrue(maps.dataString!!.endsWith("&saddr=Toronto&daddr=Ottawa"))

        Helper.doCall(activity, "tel:5551234")
        val dialer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dialer.action)
        assertEquals("tel:5551234", dialer.dataString)

        CommonUtilities.favoriteStr = "store1,store2"
        Helper.setFavorite(app)
        // Clearing the in-memory value first proves that getFavorite reads back what setFavorite
        // saved.
        CommonUtilities.favoriteStr = ""
        Helper.getFavorite(app)
        assertEquals("store1,store2", CommonUtilities.favoriteStr)

        // Before any set, the alarm type is alarm1.
        assertEquals("alarm1", Helper.getAlarmType(app))
        Helper.setAlarmType(app, "alarm2")
        assertEquals("alarm2", Helper.getAlarmType(app))

        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, MyFirebaseMessagingService::class.java)
        // Only this one service is reported as running, so any other class name must come back
        // false.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        assertTrue(Helper.isMyServiceRunning(app, MyFirebaseMessagingService::class.java.name))
        assertFalse(Helper.isMyServiceRunning(app, "com.bravelix.android.OtherService"))
    }
}
