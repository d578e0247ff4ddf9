/*
 * Every test starts MainActivity through start, which first grants the permissions and clears
 * FileProvider's cache. call pushes a message into the androidJs interface and idles the main
 * looper so the posted handling runs. It then returns the script the app evaluated, which message
 * and answer unwrap into JSON.
 */
package com.bravelix.android

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.bravelix.android.jsBridge.BridgeWebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: starts the app and talks to it through the bridge's interface "androidJs" as the page's script does. */
object TestApp {
    /** The permissions that MainActivity asks for, granted as the user would. */
    fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
    )

    /** MainActivity started as Android starts it, with its permissions granted. */
    fun start(intent: Intent? = null): MainActivity {
        grantPermissions()
        // FileProvider keeps its roots in a static cache, which would keep an earlier test's folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // setup takes the activity through to resumed and visible.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    fun webView(activity: MainActivity): BridgeWebView = activity.findViewById<BridgeWebView>(R.id.webView)!!

    /** The page's callHandler(handlerName, data, callback); returns the script the app then gave the page, or null. */
    fun call(activity: MainActivity, data: String, handlerName: String = "sendFromWeb"): String? {
        val webView = webView(activity)
        // The last script before the call, kept so a new one can be told apart.
        val before = shadowOf(webView).lastEvaluatedJavascript
        val bridge = shadowOf(webView).getJavascriptInterface("androidJs")
        // A fixed callbackId makes every call ask for an answer.
        val message = JSONObject().put("handlerName", handlerName).put("data", data).put("callbackId", "cb_1")
        // Reflection reaches send on the anonymous interface object.
        bridge.javaClass.getMethod("send", String::class.java).apply { isAccessible = true }.invoke(bridge, message.toString())
        shadowOf(Looper.getMainLooper()).idle()
        // Compared by reference: any newly evaluated script counts, even one with the same text as
        // before.
        return shadowOf(webView).lastEvaluatedJavascript.takeIf { it !== before }
    }

    /** The message in a script that the app gave the page. */
    fun message(script: String) = JSONObject(script.substringAfter("(").substringBeforeLast(")"))

    /** The app's answer to a page command, as JSON. */
    fun answer(activity: MainActivity, data: String) = JSONObject(message(call(activity, data)!!).getString("responseData"))
}
