/*
 * Sends each page command through the bridge interface the way the page's script would. The answer
 * is read from the script the app then evaluates, so handler lookup, command parsing and the
 * answer path are covered together. Commands are JSON with a Cmd number and an Obj. Answers are
 * JSON carried as text in responseData.
 */
package com.bravelix.android

import android.content.Intent
import android.location.Location
import android.os.Looper
import com.bravelix.android.objects.AccountObj
import com.bravelix.android.utils.CommonUtilities
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

/** The page's commands, each sent through the bridge as the page sends it, with the answer read where the page gets it. */
@RunWith(RobolectricTestRunner::class)
class PageCommandsTest {
    /**
     * Built once per test instance, so every test starts from a fresh activity.
     */
    private val activity = TestApp.start()

    private fun answer(data: String) = TestApp.answer(activity, data)

    /**
     * Stored ids are compared as a set, so their order does not matter.
     */
    private fun ids(objs: JSONArray) = (0 until objs.length()).map { objs.getJSONObject(it).getString("Id") }.toSet()

    @Test
    fun appInfoAnswersAppIdNameTokenAndDevice() {
        val info = answer("""{"Cmd":"2"}""")
        assertEquals("YOUR_APP_ID", info.getString("AppId"))
        assertEquals("BraveLix", info.getString("AppName"))
        assertEquals("", info.getString("PushToken"))
        // The device id is android-, the app id, a dash, then 36 characters of hex digits and
        // dashes.
        assertTrue(info.getString("DeviceId").matches(Regex("android-YOUR_APP_ID-[0-9a-f-]{36}")))
    }

    @Test
    fun getGpsAnswersTheLastLocationFix() {
        // The fix is handed to the activity directly, and the answer gives its coordinates back as
        // text.
        activity.onLocationChanged(Location("fused").apply { latitude = 43.65; longitude = -79.38 })
        val gps = answer("""{"Cmd":"6"}""")
        assertEquals("43.65", gps.getString("Lat"))
        assertEquals("-79.38", gps.getString("Lon"))
    }

    @Test
    fun setDataStoresEachObjectAndGetDataAnswersByIdsOrAll() {
        // One object and one plain string are stored; each gets its own id in the answer.
        val set = answer("""{"Cmd":"100","Obj":{"Key":"notes","Objs":[{"Text":"milk"},"call Bob"]}}""")
        assertEquals("notes", set.getString("Key"))
        val stored = set.getJSONArray("Ids")
        // Each Ids entry carries Id and the stored Obj; the object's entry is picked by its type.
        val milk = (0 until 2).map { stored.getJSONObject(it) }.single { it.opt("Obj") is JSONObject }.getString("Id")

        val one = answer("""{"Cmd":"101","Obj":{"Key":"notes","Ids":["$milk"]}}""").getJSONArray("Objs")
        assertEquals(1, one.length())
        assertEquals("milk", one.getJSONObject(0).getJSONObject("Obj").getString("Text"))

        // An empty Ids list asks for every object under the key.
        val all = answer("""{"Cmd":"101","Obj":{"Key":"notes","Ids":[]}}""").getJSONArray("Objs")
        assertEquals(ids(stored), ids(all))
    }

    @Test
    fun updateDataReplacesTheObject() {
        val id = answer("""{"Cmd":"100","Obj":{"Key":"notes","Objs":["milk"]}}""").getJSONArray("Ids").getJSONObject(0).getString("Id")
        // The update answers with the same id and Msg OK.
        val updated = answer("""{"Cmd":"102","Obj":{"Key":"notes","Id":"$id","Obj":"bread"}}""")
        assertEquals(id, updated.getString("Id"))
        assertEquals("OK", updated.getString("Msg"))
        val objs = answer("""{"Cmd":"101","Obj":{"Key":"notes","Ids":[]}}""").getJSONArray("Objs")
        assertEquals("bread", objs.getJSONObject(0).getString("Obj"))

        // A string can be replaced by an object, and the object comes back as JSON again.
        answer("""{"Cmd":"102","Obj":{"Key":"notes","Id":"$id","Obj":{"Text":"rolls"}}}""")
        val obj = answer("""{"Cmd":"101","Obj":{"Key":"notes","Ids":["$id"]}}""").getJSONArray("Objs").getJSONObject(0)
        assertEquals("rolls", obj.getJSONObject("Obj").getString("Text"))
    }

    @Test
    fun delDataDeletesTheIdsOrAllOfTheKey() {
        val stored = answer("""{"Cmd":"100","Obj":{"Key":"notes","Objs":["a","b","c"]}}""").getJSONArray("Ids")
        val first = stored.getJSONObject(0).getString("Id")
        val deleted = answer("""{"Cmd":"103","Obj":{"Key":"notes","Ids":["$first"]}}""")
        assertEquals("notes", deleted.getString("Key"))
        assertEquals(first, deleted.getJSONArray("Ids").getString(0))
        // Only the deleted id disappears; the other two remain.
        assertEquals(ids(stored) - first, ids(answer("""{"Cmd":"101","Obj":{"Key":"notes","Ids":[]}}""").getJSONArray("Objs")))

        // An empty Ids list deletes everything under the key.
        answer("""{"Cmd":"103","Obj":{"Key":"notes","Ids":[]}}""")
        assertEquals(0, answer("""{"Cmd":"101","Obj":{"Key":"notes","Ids":[]}}""").getJSONArray("Objs").length())
    }

    @Test
    fun saveAccountInfoStoresTheAccountFileThatGetAccountInfoAnswers() {
        // Saving answers nothing, so no script reaches the page.
        assertNull(TestApp.call(activity, """{"Cmd":"3","Obj":{"Username":"ann","Password":"secret","Role":"admin"}}"""))
        assertTrue(File(activity.filesDir, CommonUtilities.getSavedFile()).length() > 0)
        // The in-memory account is reset, so the answer must come from the saved file.
        CommonUtilities.accountObj = AccountObj()
        val account = answer("""{"Cmd":"10"}""")
        assertEquals("ann", account.getString("Username"))
        assertEquals("secret", account.getString("Password"))
        assertEquals("admin", account.getString("Role"))
    }

    @Test
    fun openUrlOpensAWebUrlInTheBrowser() {
        TestApp.call(activity, """{"Cmd":"9","Obj":{"Url":"https://example.com/help","Title":"Help"}}""")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/help", browser.dataString)
        // A web address goes to the browser as a browsable VIEW intent.
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun openUrlDownloadsAPdfAndOpensItInAViewer() {
        val pdf = "%PDF-1.4 test".toByteArray()
        // Port 0 lets the system pick a free local port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/terms.pdf") { it.sendResponseHeaders(200, pdf.size.toLong()); it.responseBody.use { body -> body.write(pdf) } }
        server.start()
        try {
            TestApp.call(activity, """{"Cmd":"9","Obj":{"Url":"http://127.0.0.1:${server.address.port}/terms.pdf"}}""")
            // the download runs in the background, then shows the file from the main thread
            var viewer: Intent? = null
            // Waits up to 100 rounds of 100 ms, about ten seconds, idling the main looper each
            // time so the posted viewer start can run.
            repeat(100) {
                if (viewer == null) {
                    Thread.sleep(100)
                    shadowOf(Looper.getMainLooper()).idle()
                    viewer = shadowOf(activity).nextStartedActivity
                }
            }
            assertEquals(Intent.ACTION_VIEW, viewer!!.action)
            // The downloaded file is shown through the file provider's files root as tmpPDF.pdf,
            // and its bytes match what the server sent.
            assertEquals("content://com.bravelix.android.fileprovider/files/tmpPDF.pdf", viewer.dataString)
            assertArrayEquals(pdf, File(activity.filesDir, "tmpPDF.pdf").readBytes())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun closeAppClosesTheApp() {
        TestApp.call(activity, """{"Cmd":"666"}""")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeGivesThePageItsScriptSendsAppMessagesAndHandsUnknownHandlersToTheDefault() {
        val webView = TestApp.webView(activity)
        shadowOf(webView).webViewClient.onPageFinished(webView, MainActivity.BASE_URL)
        // Finishing a load injects the bridge script.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.WebViewJavascriptBridge = {"))

        val unknown = TestApp.message(TestApp.call(activity, "{}", handlerName = "noSuchHandler")!!)
        // An unknown handler name still gets an answer: the default handler's empty one, under the
        // call's cb_1 id.
        assertEquals("cb_1", unknown.getString("responseId"))
        assertEquals("", unknown.getString("responseData"))

        webView.send("""{"Cmd":5}""")
        // send wraps the text as data with no responseId, which is the shape the page's default
        // handler receives.
        assertEquals("""{"Cmd":5}""", TestApp.message(shadowOf(webView).lastEvaluatedJavascript).getString("data"))
    }
}
