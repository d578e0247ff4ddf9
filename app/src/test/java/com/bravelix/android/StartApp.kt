/*
 * Runs as a JUnit test so Robolectric's runner can host the activity; with no -Dpage property it
 * stops after printing the URL.
 */
package com.bravelix.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app in its host here, Robolectric: MainActivity as Android starts it, its permissions granted, prints
 * the URL the WebView loaded, then hands each line of the file named by -Dpage to the handler "sendFromWeb" as the
 * page would and prints what the app sends the page. Not a test: left out of the normal run (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = TestApp.start()
        println("WebView loaded: " + shadowOf(TestApp.webView(activity)).lastLoadedUrl)
        val page = System.getProperty("page") ?: return
        // Blank lines are skipped; every other line is sent whole as one message's data.
        for (line in File(page).readLines().filter { it.isNotBlank() }) {
            println("Page sends: $line")
            // When no script follows the call, nothing is printed as the answer.
            println("App answers: " + (TestApp.call(activity, line)?.let { TestApp.message(it) } ?: "nothing"))
        }
    }
}
