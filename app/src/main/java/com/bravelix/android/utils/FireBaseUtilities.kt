/*
 * Keeps its own singleton copy of app and device state, separate from CommonUtilities, and exposes
 * a push-register endpoint built from the base address once at initialization.
 */
package com.bravelix.android.utils

object FireBaseUtilities {

    private val URL_BASE = "https://api.backend.example"

    var AppName = "BraveLix"
    var msg = "";
    var osversion = "";
    var registID = "";
    var deviceid: String? = "";
    var isneedregist = true
    var username = "";
    var platform = "Android"
    var model = "phone"
    var language = "En";
    var version = "";
    /**
     * APPID copies AppName once at initialization, so reassigning AppName later leaves APPID
     * unchanged.
     */
    var APPID = AppName;
    var appVersion = "1.0.0"

    private val URL_PUSH = URL_BASE+"/Notification/Push/Register"

    fun getURL_BASE():String{
        return URL_BASE
    }

    fun getURL_PUSH():String{
        return URL_PUSH
    }

    fun getDeviceId(): String {
        if (deviceid!!.length > 0) {
            return "android" + "-" + APPID + "-" + deviceid
        }
        return ""
    }
}
