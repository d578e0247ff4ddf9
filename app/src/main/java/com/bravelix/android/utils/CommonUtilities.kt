/*
 * Keeps app-wide constants, endpoint addresses and mutable device, user and location state in one
 * singleton whose vars callers assign and read directly, so all code shares the same values.
 */
package com.bravelix.android.utils

import com.bravelix.android.objects.AccountObj

object CommonUtilities {

    const val AppName = "BraveLix"
    const val APPID = "YOUR_APP_ID"
    private val URL_BASE = "https://api.backend.example"
    private val URL_GETFILE = "https://cs.backend.example/Cloud/"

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
    var appid = AppName
    var appVersion = "1.0.0"

    /**
     * Each permission code is distinct, 0 through 5, so a result can be matched to the request
     * that made it.
     */
    val CAMERA_PERMISSION = 0
    val LOCATION_PERMISSION = 1
    val STORAGE_PERMISSION = 2
    const val CAMERA_PERMISSION2 = 3
    const val STORAGE_PERMISSION2 = 4
    val NOTIFICATION_PERMISSION = 5

    /**
     * Both start at -180.0, outside the latitude range of -90 to 90, until real coordinates are
     * assigned.
     */
    var latitude = -180.0
    var longitude = -180.0
    var favoriteStr = ""

    const val FavoriteSavedFile = "FavoriteListStr"
    const val savedFile = AppName + "savedFile.obj"

    var accountObj = AccountObj()

    fun getURL_BASE():String{
        return URL_BASE
    }

    fun getURL_GETFILE():String{
        return URL_GETFILE
    }

    fun getDeviceId(): String {
        // A null or empty deviceid yields an empty string; otherwise deviceid "abc" gives
        // "android-" + APPID + "-abc".
        if (deviceid != null && deviceid!!.length > 0) {
            return "android" + "-" + APPID + "-" + deviceid
        }
        return ""
    }

    fun getSavedFile():String{
        return savedFile
    }

    // Passwords are currently passed through unchanged.
    fun DecryptPass(key: String): String {
        return key
    }
    fun EncryptPass(key: String): String {
        return key
    }
}
