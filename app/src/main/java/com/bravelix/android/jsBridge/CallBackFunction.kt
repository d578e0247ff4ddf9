/*
 * Each call sends data back as responseData under the page's callbackId.
 */
package com.bravelix.android.jsBridge

/** Hands an answer to the page's responseCallback. */
fun interface CallBackFunction {
    fun onCallBack(data: String)
}
