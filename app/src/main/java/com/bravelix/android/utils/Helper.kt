/*
 * Keeps small pieces of app state on the device and wraps a few platform actions. Most values live
 * in SharedPreferences: a per-install id, an alarm type, a favorites string, a pause timestamp,
 * and maps of strings serialized as JSON. For each map, the preference file and the entry inside
 * it share the same key. Every map method reads the JSON, turns it into a HashMap, changes it, and
 * writes it back. The account object is instead stored with Java serialization in a private file,
 * and it is copied to and from CommonUtilities, which also holds the favorites string. The
 * remaining methods open directions in the maps app, open the dialer, check connectivity and look
 * for running services.
 */
package com.bravelix.android.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Context.ACTIVITY_SERVICE
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravelix.android.objects.AccountObj
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.HashMap
import java.util.UUID

object Helper {
    /**
     * The id is kept under this key in the PREFS_NAME file, which no other method here uses.
     */
    private const val UUID_KEY = "uuid"
    private const val PREFS_NAME = "MyAppPrefs"

    /**
     * Returns a stable per-install id: the first call creates a random UUID and saves it, and
     * later calls read the saved value back.
     */
    fun getUUID(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var uuid = prefs.getString(UUID_KEY, null)

        if (uuid == null) {
            // 生成新的 UUID
            uuid = UUID.randomUUID().toString()
            val editor = prefs.edit()
            editor.putString(UUID_KEY, uuid)
            // apply() writes in the background, so this call already returns the new value even
            // before the write reaches disk.
            editor.apply() // 或者 editor.commit() 如果你需要同步写入
        }

        return uuid
    }
    /**
     * Adds obj to the map stored under key and returns the id it was filed under, which callers
     * pass to getData, updateData and delData.
     */
    fun setData(ctx: Context, key : String, obj : String): String {

        var prefs = ctx.getSharedPreferences(key,MODE_PRIVATE)
        // 1.取得整個紀錄
        var indicatorsStr = prefs.getString(key,"")

        // 紀錄如果是序列化物件 要取出來时进行类型转换
        val type = object : TypeToken<HashMap<String,String>>() {}.type
        var gson = Gson()
        var indicatorsObj : HashMap<String, String> = HashMap<String, String>()
        // An empty string means nothing is stored yet, so the map stays empty instead of being
        // parsed.
        if(indicatorsStr!!.length>0)
            indicatorsObj = gson.fromJson(indicatorsStr, type)
        //Save Data
        var random_UUID = java.util.UUID.randomUUID().toString()
        // The "MyAccount" map reuses its first existing id instead of adding a new one. For
        // example, with {"a1":"x"} stored, saving "y" gives {"a1":"y"} and returns "a1". HashMap
        // order decides which id counts as first.
        if( indicatorsObj.size>0 && key == "MyAccount") {
            for ((key, value) in indicatorsObj) {
                random_UUID = key
                break  // 找到鍵後立即跳出迴圈
            }
        }
        indicatorsObj[random_UUID]=obj;
        val editor = prefs.edit() // 檔案編輯物件
        editor.putString(key, Gson().toJson(indicatorsObj)) // 放入字串檔並給予設定值
        editor.apply() // 儲存編輯
        return random_UUID;
    }
    /**
     * Reads the whole map and returns the value stored for uuid. If the id is absent, toString on
     * the null result yields the text "null", not an empty string.
     */
    fun getData(ctx: Context, key : String,uuid:String): String {

        var prefs = ctx.getSharedPreferences(key, MODE_PRIVATE)
        // 1.取得整個紀錄
        var indicatorsStr = prefs.getString(key, "")

        // 紀錄如果是序列化物件 要取出來时进行类型转换
        val type = object : TypeToken<HashMap<String,String>>() {}.type
        var gson = Gson()
        var indicatorsObj : HashMap<String, String> = HashMap<String, String>()
        if(indicatorsStr!!.length>0)
            indicatorsObj = gson.fromJson(indicatorsStr, type)
        return indicatorsObj[uuid] .toString()
    }
    /**
     * Replaces the value for uuid, or adds it if the id is new. This only happens when something
     * is already stored under key; with no stored map, the call writes nothing.
     */
    fun updateData(ctx: Context, key : String,uuid:String,obj:String) {
        var prefs = ctx.getSharedPreferences(key, MODE_PRIVATE)
        // 1.取得整個紀錄
        var indicatorsStr = prefs.getString(key, "")

        // 紀錄如果是序列化物件 要取出來时进行类型转换
        val type = object : TypeToken<HashMap<String,String>>() {}.type
        var gson = Gson()
        var indicatorsObj : HashMap<String, String> = HashMap<String, String>()
        if(indicatorsStr!!.length>0) {
            indicatorsObj = gson.fromJson(indicatorsStr, type)
            indicatorsObj[uuid] = obj
            val editor = prefs.edit() // 檔案編輯物件
            editor.putString(key, Gson().toJson(indicatorsObj)) // 放入字串檔並給予設定值
            editor.apply() // 儲存編輯
        }
    }
    /**
     * Removes uuid from the stored map and writes the rest back. As with updateData, a key with
     * nothing stored is left untouched.
     */
    fun delData(ctx: Context, key : String,uuid:String) {
        var prefs = ctx.getSharedPreferences(key, MODE_PRIVATE)
        // 1.取得整個紀錄
        var indicatorsStr = prefs.getString(key, "")

        // 紀錄如果是序列化物件 要取出來时进行类型转换
        val type = object : TypeToken<HashMap<String,String>>() {}.type
        var gson = Gson()
        var indicatorsObj : HashMap<String, String> = HashMap<String, String>()
        if(indicatorsStr!!.length>0) {
            indicatorsObj = gson.fromJson(indicatorsStr, type)
            indicatorsObj.remove(uuid)
            val editor = prefs.edit() // 檔案編輯物件
            editor.putString(key, Gson().toJson(indicatorsObj)) // 放入字串檔並給予設定值
            editor.apply() // 儲存編輯
        }

    }
    /**
     * Empties a stored map by writing "{}" back under the same key, rather than removing the
     * preference entry.
     */
    fun delDataMap(ctx: Context, key : String) {
        var prefs = ctx.getSharedPreferences(key, MODE_PRIVATE)
        // 1.取得整個紀錄
        var indicatorsStr = prefs.getString(key, "")

        // 紀錄如果是序列化物件 要取出來时进行类型转换
        val type = object : TypeToken<HashMap<String,String>>() {}.type
        var gson = Gson()
        var indicatorsObj : HashMap<String, String> = HashMap<String, String>()
        if(indicatorsStr!!.length>0) {
            indicatorsObj = gson.fromJson(indicatorsStr, type)
            indicatorsObj.clear()
            val editor = prefs.edit() // 檔案編輯物件
            editor.putString(key, Gson().toJson(indicatorsObj)) // 放入字串檔並給予設定值
            editor.apply() // 儲存編輯
        }
    }
    /**
     * Returns the parsed map, or a new empty map when nothing is stored. The result is a fresh
     * copy, so changing it does not change what is stored.
     */
    fun getDataMap(ctx: Context, key : String): HashMap<String,String> {

        var prefs = ctx.getSharedPreferences(key, MODE_PRIVATE)
        // 1.取得整個紀錄
        var indicatorsStr = prefs.getString(key, "")

        // 紀錄如果是序列化物件 要取出來时进行类型转换
        val type = object : TypeToken<HashMap<String, String>>() {}.type
        var gson = Gson()
        var indicatorsObj : HashMap<String, String> = HashMap<String, String>()
        if(indicatorsStr!!.length>0)
            indicatorsObj = gson.fromJson(indicatorsStr, type)
        return indicatorsObj
    }

    fun getAlarmType(context: Context): String {
        val name = "AlarmType"
        // Defaults to "alarm1" when no type has been set; the !! holds because a non-null default
        // is supplied.
        return context.getSharedPreferences(name, MODE_PRIVATE).getString("AlarmType", "alarm1")!!
    }

    fun setAlarmType(context: Context, alarmType: String) {
        val name = "AlarmType"
        val edit = context.getSharedPreferences(name,MODE_PRIVATE).edit()
        edit.putString("AlarmType", alarmType)
        edit.apply()
    }



    /**
     * Saves the current CommonUtilities.favoriteStr. It must be called after that field changes,
     * because nothing else persists it.
     */
    fun setFavorite( ctx: Context){
        val key = "FavoriteListStr";
        val prefs = ctx.getSharedPreferences(key,MODE_PRIVATE)
        val editor = prefs.edit() // 檔案編輯物件
        editor.putString(key, CommonUtilities.favoriteStr) // 放入字串檔並給予設定值
        editor.apply() // 儲存編輯
    }
    /**
     * Loads the saved favorites back into CommonUtilities.favoriteStr, setting it to an empty
     * string if none was saved.
     */
    fun getFavorite( ctx: Context){
        val key = "FavoriteListStr";
        val prefs = ctx.getSharedPreferences(key,MODE_PRIVATE)
        val indicatorsStr = prefs.getString(key,"")
        CommonUtilities.favoriteStr = indicatorsStr!!;
    }

    /**
     * Writes CommonUtilities.accountObj into the private file named by CommonUtilities.savedFile,
     * replacing its contents.
     */
    fun saveAccount(ctx: Context) {
            var fileOutput: FileOutputStream? = null
            var out: ObjectOutputStream? = null
            try { // serialize the object
                fileOutput = ctx.openFileOutput(
                        CommonUtilities.savedFile, Context.MODE_PRIVATE
                )
                out = ObjectOutputStream(fileOutput)
                out.writeObject(CommonUtilities.accountObj)
                out.flush()
                out.close()
                fileOutput.close()
                // On success the streams are already closed, so returning here skips the cleanup
                // below.
                return
            } catch (e: Exception) {
                Log.e(
                        "Helper",
                        " saveObjToFile error.$e"
                )
            }
            // These closes run only after a failure, releasing whichever streams were opened
            // before the exception.
            try {
                out?.close()
            } catch (e2: IOException) {
                Log.e(
                        "Helper",
                        " saveObjToFile error2.$e2"
                )
            }
            try {
                fileOutput?.close()
            } catch (e3: IOException) {
                Log.e(
                        "Helper",
                        " saveObjToFile error3.$e3"
                )
            }
        }
    /**
     * Loads the serialized account into CommonUtilities.accountObj. If the file does not exist, it
     * first creates it empty.
     */
    fun getAccount(ctx: Context) {
        var fileInput1: FileInputStream? = null
        var fileOutput1: FileOutputStream? = null
        var in1: ObjectInputStream? = null
        try {
            fileInput1 = ctx.openFileInput(CommonUtilities.savedFile)
        } catch (fnfe: FileNotFoundException) {
            // doesn't exist, create one now
            try {
                fileOutput1 = ctx.openFileOutput(
                        CommonUtilities.savedFile,
                        Context.MODE_PRIVATE
                )
                // let fileInput1 ref the brand-new file
                fileOutput1.flush()
                fileOutput1.close()
                fileInput1 = ctx.openFileInput(CommonUtilities.savedFile)
            } catch (e: Exception) {
                fileInput1 = null
                Log.d("Helper", "create file fail")
            }
        }
        try {
            // On an empty new file, or when fileInput1 is null, this step throws. The exception is
            // logged, and accountObj keeps its previous value.
            in1 = ObjectInputStream(fileInput1)
            CommonUtilities.accountObj =
                    in1.readObject() as AccountObj
        } catch (e: Exception) {
            Log.d(
                    " Helper ",
                    "in1.readObject() list_bookmark no data"
            )
        }
        try {
            in1?.close()
        } catch (e1: IOException) {
            Log.e(
                    "Helper",
                    "fileInput1.close() err."
            )
        }
        try {
            fileInput1?.close()
        } catch (e1: IOException) {
            Log.e(
                    "Helper",
                    "fileInput1.close() err."
            )
        }
        // fileOutput1 is set only when the file had to be created, and it was closed then; this
        // close covers that path.
        try {
            fileOutput1?.close()
        } catch (e1: IOException) {
            Log.e(
                    "Helper",
                    "fileOutput1.close() err."
            )
        }
    }
    /**
     * Builds a directions URL with both addresses escaped by Uri.encode. It then targets the maps
     * app by class name. If that app is missing, startActivity throws ActivityNotFoundException.
     */
    fun doDirection(ctx: Context, saddr:String,daddr:String) {

        var uri = "http://maps.google.com/maps?f=d&source=s_d"+
                "&t=m&dirflg=d" +
                "&saddr=" + Uri.encode(saddr) +
                "&daddr=" + Uri.encode(daddr);
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setClassName(
                "com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity"
        )
        ctx.startActivity(intent)

    }
    /**
     * Returns false when there is no active network; otherwise it reports whether that network is
     * connected.
     */
    fun checkConnection(context: Context) : Boolean {
        val conMgr = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = conMgr.activeNetworkInfo
        return if (networkInfo == null) {
            false
        } else networkInfo.isConnected
    }

    fun getPauseTime(context: Context) : Long {
        val key = "PauseTime";
        // If no pause time was ever saved, this returns the current time, so needRefresh sees a
        // difference near zero.
        return context.getSharedPreferences(key, MODE_PRIVATE).getLong(key,System.currentTimeMillis());
    }

    /**
     * Records the current time as the pause moment that needRefresh measures from.
     */
    fun setPauseTime(context: Context) {
        val key = "PauseTime";
        val edit = context.getSharedPreferences(key,MODE_PRIVATE).edit()
        edit.putLong(key,System.currentTimeMillis());
        edit.apply()
    }
    /**
     * True when more than 30 minutes have passed since setPauseTime. Thirty minutes is 30 * 60 *
     * 1000 = 1,800,000 ms. For example, a pause 1,800,001 ms ago returns true, and one exactly
     * 1,800,000 ms ago returns false.
     */
    fun needRefresh(context: Context) : Boolean {
        val pauseTime = getPauseTime(context)
        if (pauseTime == 0L) return false
        // This reads the stored time a second time rather than reusing pauseTime; both reads give
        // the same value once a time has been saved.
        val diff = System.currentTimeMillis() - getPauseTime(context)
        if (diff >  30 * 60 * 1000) {
            return true
        }

        return false
    }

    /**
     * Compares serviceClassName with the full class name of each running service reported by
     * ActivityManager, and prints every name it checks.
     */
    fun isMyServiceRunning(context: Context, serviceClassName: String): Boolean {
        val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            println(" --------------: ${service.service.className}")
            if (serviceClassName == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * ACTION_DIAL opens the dialer with the number from url filled in, without placing the call.
     * The url is parsed exactly as given.
     */
    fun doCall(context: Context,url:String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
        context.startActivity(intent)
    }

}
