/*
 * Carries messages both ways between the app and a page's script. The page's calls reach send on
 * the androidJs interface and are moved onto the main thread. There they go to the handler
 * registered under their handlerName, or else to the default one. An answer function is made only
 * when the message carries a callbackId. Everything the app sends the page, answers included, goes
 * through dispatch as a call to _handleMessageFromNative, which BRIDGE_SCRIPT defines after every
 * page load.
 */
package com.bravelix.android.jsBridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * The WebView that carries the JavaScript bridge. The page's messages come in through the interface "androidJs" as
 * JSON {handlerName, data, callbackId}; the app's go to the page as {responseId, responseData} or {data}.
 */
class BridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    /**
     * Keyed by handlerName; registering a name again replaces its handler.
     */
    private val handlers = HashMap<String, BridgeHandler>()
    private var defaultHandler: BridgeHandler? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // The injected bridge script cannot run without JavaScript.
        settings.javaScriptEnabled = true
        // A real WebView calls this on a background thread: the handlers run on the main thread.
        addJavascriptInterface(object {
            @JavascriptInterface
            fun send(message: String) {
                mainHandler.post { handleMessage(message) }
            }
        }, "androidJs")
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Runs after every load, since a new page starts without the bridge object; the
                // script's own guard makes a second run on the same page do nothing.
                view.evaluateJavascript(BRIDGE_SCRIPT, null)
            }
        }
    }

    fun registerHandler(name: String, handler: BridgeHandler) {
        handlers[name] = handler
    }

    fun setDefaultHandler(handler: BridgeHandler) {
        defaultHandler = handler
    }

    /** Hands data to the page's handler for messages from the app. */
    fun send(data: String) {
        // Having no responseId, this reaches the page's handler named default, if the page
        // registered one.
        dispatch(JSONObject().put("data", data))
    }

    private fun handleMessage(message: String) {
        val json = JSONObject(message)
        // optString gives an empty string for a missing id, so such a message gets no answer
        // function.
        val callbackId = json.optString("callbackId")
        val function = if (callbackId.isEmpty()) null else CallBackFunction {
            // The page deletes its callback after the first answer, so a second onCallBack reaches
            // no callback.
            dispatch(JSONObject().put("responseId", callbackId).put("responseData", it))
        }
        // An unknown name falls back to defaultHandler; with neither, the message is dropped and
        // no answer is sent.
        val handler = handlers[json.optString("handlerName")] ?: defaultHandler
        handler?.handler(if (json.has("data")) json.getString("data") else null, function)
    }

    private fun dispatch(message: JSONObject) {
        val script = "WebViewJavascriptBridge._handleMessageFromNative($message);"
        // evaluateJavascript must be called on the main thread, so calls from other threads are
        // posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) evaluateJavascript(script, null)
        else mainHandler.post { evaluateJavascript(script, null) }
    }

    /**
     * The script JSON-encodes page data that is not a string, so handlers here always receive
     * text; callback ids are cb_, a counter, an underscore and Date.now().
     */
    companion object {
        /** Given to the page after each load; messages from the app with no answer go to the page's "default" handler. */
        private val BRIDGE_SCRIPT = """
            (function() {
                if (window.WebViewJavascriptBridge) return;
                var handlers = {}, callbacks = {}, uniqueId = 1;
                function callHandler(handlerName, data, responseCallback) {
                    var message = { handlerName: handlerName, data: typeof data === 'string' ? data : JSON.stringify(data) };
                    if (responseCallback) {
                        message.callbackId = 'cb_' + (uniqueId++) + '_' + Date.now();
                        callbacks[message.callbackId] = responseCallback;
                    }
                    androidJs.send(JSON.stringify(message));
                }
                window.WebViewJavascriptBridge = {
                    callHandler: callHandler,
                    send: function(data, responseCallback) { callHandler(null, data, responseCallback); },
                    registerHandler: function(handlerName, handler) { handlers[handlerName] = handler; },
                    _handleMessageFromNative: function(message) {
                        if (message.responseId) {
                            var callback = callbacks[message.responseId];
                            delete callbacks[message.responseId];
                            if (callback) callback(message.responseData);
                        } else if (handlers['default']) {
                            handlers['default'](message.data);
                        }
                    }
                };
                document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
            })();
        """.trimIndent()
    }
}
