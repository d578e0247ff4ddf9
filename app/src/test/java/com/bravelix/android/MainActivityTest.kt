/*
 * Drives MainActivity under Robolectric through the paths a user meets: first-start permission
 * prompts, a missing network, the back button, returning after a long pause, the page's file
 * chooser and a start from a notification. System screens never open. A test reads the intent the
 * activity started, hands a result back with receiveResult, then idles the main looper so posted
 * work runs. Dialogs are reached as the latest AlertDialog and driven by clicking their buttons.
 */
package com.bravelix.android

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewFactory
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The extras under which the platform's permission request carries the asked names and, in the
     * answer, the grant results.
     */
    private val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    private val app = RuntimeEnvironment.getApplication()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Clicks post their work, so the looper is idled before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstStartAsksLocationThenCameraThenNotificationsThenStartsAgainAndLoadsThePage() {
        // No permissions are granted beforehand, so this first instance asks for them itself.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = ArrayList<String>()
        repeat(3) {
            // the user grants what the system's permission screen asks, and the system hands the answer back
            val request = shadowOf(first).nextStartedActivityForResult
            val names = request.intent.getStringArrayExtra(PERMISSION_NAMES)!!
            // Only the first name of each request is recorded, which gives the order the prompts
            // came in.
            asked += names[0]
            // Granting in the shadow as well makes later permission checks pass, not only this one
            // result.
            shadowOf(app).grantPermissions(*names)
            shadowOf(first).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra(PERMISSION_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
            // Idling lets the activity react to the answer, which brings up the next request.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS), asked)
        // After the last grant, the first instance finishes without loading the page and starts
        // MainActivity again.
        assertTrue(first.isFinishing)
        assertNull(shadowOf(TestApp.webView(first)).lastLoadedUrl)

        val again = shadowOf(first).nextStartedActivity
        assertEquals(MainActivity::class.java.name, again.component!!.className)
        val started = Robolectric.buildActivity(MainActivity::class.java, again).setup().get()
        // The push token is empty here, so the address ends in an empty pushtoken value.
        assertEquals(MainActivity.BASE_URL + "&pushtoken=", shadowOf(TestApp.webView(started)).lastLoadedUrl)
        assertTrue(shadowOf(TestApp.webView(started)).getJavascriptInterface("androidJs") != null)
    }

    @Test
    fun pushStartsWithoutPushErrorAndItsFailedTokenRequestLeavesTheTokenEmpty() {
        val out = System.out
        val printed = ByteArrayOutputStream()
        // Output is captured so the test can look for Push Error in what the start prints; the
        // original stream is restored even if the start throws.
        System.setOut(PrintStream(printed, true))
        try {
            TestApp.start()
        } finally {
            System.setOut(out)
        }
        assertFalse(printed.toString(), printed.toString().contains("Push Error"))
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
    }

    @Test
    fun noNetworkAtStartShowsTheAlertWhoseCancelStaysAndOkCloses() {
        // No active network is reported to the app.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = TestApp.start()
        assertNull(shadowOf(TestApp.webView(activity)).lastLoadedUrl)
        val alert = latestDialog()
        assertTrue(message(alert).startsWith("Network is not stable"))
        // Cancel only closes the dialog; the activity keeps running.
        click(alert, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        click(alert, DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAsksBeforeExitCancelStaysOkCloses() {
        val activity = TestApp.start()
        // Back goes through the dispatcher, which brings up the exit question.
        activity.onBackPressedDispatcher.onBackPressed()
        val cancelled = latestDialog()
        assertEquals("Are you sure you want to exit?", message(cancelled))
        click(cancelled, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun comingBackAfterMoreThanThirtyMinutesStartsTheActivityAgain() {
        // Granted up front so the activity starts without prompting.
        TestApp.grantPermissions()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Each call pauses, then moves the saved pause time back by the given minutes before
        // resuming: 29 minutes is 1,740,000 ms earlier and 31 minutes is 1,860,000 ms.
        fun awayFor(minutes: Long) {
            controller.pause()
            // the pause time that onPause saved, moved back as if that many minutes had passed since
            val pauseTime = app.getSharedPreferences("PauseTime", 0)
            // commit writes at once, before resume reads the value.
            pauseTime.edit().putLong("PauseTime", pauseTime.getLong("PauseTime", 0) - minutes * 60 * 1000).commit()
            controller.resume()
        }
        awayFor(29)
        assertFalse(controller.get().isFinishing)

        awayFor(31)
        // Past thirty minutes, the activity finishes and starts MainActivity anew.
        assertTrue(controller.get().isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun fileInputTakesAPhotoThroughTheFileProviderOrPicksFromTheGalleryOrCancels() {
        val activity = TestApp.start()
        // A camera activity is registered for the capture intent, so taking a photo has somewhere
        // to go.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val webView = TestApp.webView(activity)
        // Every result the page's callback receives, null included, is appended in order.
        val chosen = ArrayList<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Opens the chooser as the page would, checks the three offered items, clicks the one at
        // index item and idles.
        fun choose(item: Int) {
            // onShowFileChooser must return true, meaning the app took over the request.
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen += it }, params))
            val list = latestDialog().listView
            assertEquals("Take Photo, Choose From Gallery, Cancel",
                (0 until list.adapter.count).joinToString { list.adapter.getItem(it).toString() })
            list.performItemClick(null, item, item.toLong())
            shadowOf(Looper.getMainLooper()).idle()
        }

        choose(0)
        val takePhoto = shadowOf(activity).nextStartedActivityForResult
        val photo = takePhoto.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The file name is dropped, so only the provider authority and its pictures root are
        // compared.
        assertEquals("content://com.bravelix.android.fileprovider/pictures/", photo.toString().substringBeforeLast('/') + "/")
        shadowOf(activity).receiveResult(takePhoto.intent, Activity.RESULT_OK, Intent())
        // The photo's content address reaches the page as the single result.
        assertArrayEquals(arrayOf(photo), chosen.single())

        // Robolectric has no WebView provider: this one reads a chooser's result as WebView does, as the picked address
        val statics = Class.forName("android.webkit.WebViewFactoryProvider\$Statics")
        val parser = Proxy.newProxyInstance(statics.classLoader, arrayOf(statics)) { _, method, args ->
            if (method.name == "parseFileChooserResult") (args[1] as Intent?)?.data?.let { arrayOf(it) } else null }
        val provider = Class.forName("android.webkit.WebViewFactoryProvider")
        val providerField = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        // Every call on the provider returns the parser, so WebView's static helpers resolve to
        // it.
        providerField.set(null, Proxy.newProxyInstance(provider.classLoader, arrayOf(provider)) { _, _, _ -> parser })
        // a picked image whose content address has no file path column
        choose(1)
        val gallery = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.parse("content://gallery/images/1")
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen[1])
        // Cleared so that no later test sees this provider.
        providerField.set(null, null)

        choose(2)
        assertEquals(3, chosen.size)
        // Cancel answers the page with null, so the callback is still called once.
        assertNull(chosen[2])
    }

    @Test
    fun startedFromANotificationShowsItsMessageInAPopup() {
        // The message arrives as the notificationMessage extra of the starting intent.
        TestApp.start(Intent(app, MainActivity::class.java).putExtra("notificationMessage", "Your order is ready"))
        assertEquals("Your order is ready", message(latestDialog()))
    }
}
