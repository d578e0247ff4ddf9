/*
 * BridgeWebView looks these up by a message's handlerName and calls them on the main thread.
 */
package com.bravelix.android.jsBridge

/** Runs a page message: its data, and the function that answers the page (null when the page wants no answer). */
fun interface BridgeHandler {
    fun handler(data: String?, function: CallBackFunction?)
}
