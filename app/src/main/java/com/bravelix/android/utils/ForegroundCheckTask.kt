/*
 * Runs the foreground check off the calling thread, while the caller blocks on get(); the answer
 * comes from the system's list of running app processes.
 */
package com.bravelix.android.utils

import android.app.ActivityManager
import android.content.Context
import android.os.AsyncTask

/**
 * Answers whether this app's process is in the foreground: execute(context).get() gives true when the
 * process of the context's package runs with foreground importance.
 */
class ForegroundCheckTask : AsyncTask<Context, Void, Boolean>() {
    override fun doInBackground(vararg params: Context): Boolean {
        val context = params[0].applicationContext
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // With no process list the answer is false.
        val processes = manager.runningAppProcesses ?: return false
        return processes.any {
            // Both must hold: another package's foreground process does not count.
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                it.processName == context.packageName
        }
    }
}
