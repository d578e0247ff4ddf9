/*
 * Ignores the message data; an empty answer still lets the page's callback run.
 */
package com.bravelix.android.jsBridge

/** For page messages that name no registered handler: answers empty, so the page's call completes. */
class DefaultHandler : BridgeHandler {
    override fun handler(data: String?, function: CallBackFunction?) {
        function?.onCallBack("")
    }
}
