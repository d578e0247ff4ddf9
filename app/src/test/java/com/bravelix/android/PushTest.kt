/*
 * Feeds data messages straight to the messaging service and checks what it leaves behind: the
 * notification's content view and badge number, and, while the app is in the foreground, a Cmd 5
 * message to the open page. Each receive clears earlier notifications and idles the main looper,
 * so a check sees only the latest push and any work it posted.
 */
package com.bravelix.android

import android.app.ActivityManager
import android.app.NotificationManager
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    private fun receive(vararg data: Pair<String, String>) {
        notifications.cancelAll()
        service.onMessageReceived(RemoteMessage.Builder("to").setData(mapOf(*data)).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The title and text that the latest notification shows. */
    private fun shown(): List<String> {
        val notification = shadowOf(notifications).allNotifications.single()
        // The notification's RemoteViews are inflated into a throwaway parent so that its text
        // views can be read.
        val view = notification.contentView.apply(app, FrameLayout(app))
        return listOf(R.id.title, R.id.text).map { view.findViewById<TextView>(it)!!.text.toString() }
    }

    @Test
    fun aPushShowsANotificationWithTheAppNameBodyAndBadgeFromDataElseNotificationElseParseError() {
        receive("body" to "Your order is ready", "title" to "Orders", "badge" to "3")
        // The title shows the app name, not the data's title.
        assertEquals(listOf("BraveLix", "Your order is ready"), shown())
        // The data's badge becomes the notification's number.
        assertEquals(3, shadowOf(notifications).allNotifications.single().number)

        // Here the title and body come under gcm.n keys instead of plain data keys, and the body
        // is taken from there.
        receive("gcm.n.e" to "1", "gcm.n.title" to "News", "gcm.n.body" to "From the notification payload")
        assertEquals(listOf("BraveLix", "From the notification payload"), shown())

        receive("gcm.n.e" to "1", "gcm.n.body" to "A notification payload with no title")
        assertEquals(listOf("BraveLix", "A notification payload with no title"), shown())

        // With no body anywhere, the text reads Parse Error.
        receive("title" to "No body")
        assertEquals(listOf("BraveLix", "Parse Error"), shown())
    }

    @Test
    fun aPushReachesTheOpenPageOnlyWhileTheAppIsInTheForeground() {
        val webView = TestApp.webView(TestApp.start())
        receive("body" to "Hello page")
        val message = JSONObject(TestApp.message(shadowOf(webView).lastEvaluatedJavascript).getString("data"))
        // The page gets the body as Obj.Message of a Cmd 5 message.
        assertEquals(5, message.getInt("Cmd"))
        assertEquals("Hello page", message.getJSONObject("Obj").getString("Message"))

        val background = ActivityManager.RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName))
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        // The app's only process is now reported as cached, so the app is not in the foreground.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
        receive("body" to "Not for the page")
        // The page's last script still holds the earlier push, because the second one was not
        // sent.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("Hello page"))
    }
}
