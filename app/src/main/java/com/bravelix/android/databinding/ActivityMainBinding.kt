/*
 * Inflates the main layout once and keeps its root FrameLayout and the BridgeWebView inside it for
 * the caller.
 */
package com.bravelix.android.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.bravelix.android.R
import com.bravelix.android.jsBridge.BridgeWebView

/** What view binding would generate for res/layout/activity_main.xml; this build has no generator for it. */
class ActivityMainBinding private constructor(val root: FrameLayout, val webView: BridgeWebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // No parent is given, so the root stays unattached until it is set as a content view.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            return ActivityMainBinding(root, root.findViewById<BridgeWebView>(R.id.webView)!!)
        }
    }
}
