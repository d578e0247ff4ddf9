/*
 * Hosts one WebView that loads the web app and answers numbered commands the page sends over a
 * JavaScript bridge. Those commands cover account storage, app and device info, the last GPS fix,
 * key/id data storage, opening URLs or PDFs, and closing the app. onCreate configures the WebView
 * only when the network is up and coarse location is already granted; otherwise it requests
 * permissions, and the permission callbacks chain camera and notification requests and finally
 * restart the activity so onCreate runs again. Location callbacks write coordinates into shared
 * CommonUtilities fields that the GetGPS command reads. A file chooser request from the page keeps
 * its WebView callback in mFilePathCallback until onActivityResult returns a gallery pick or
 * camera photo. Push messages arrive as a local broadcast registered while resumed and are
 * forwarded to the page.
 */
package com.bravelix.android

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.bravelix.android.databinding.ActivityMainBinding
import com.bravelix.android.jsBridge.DefaultHandler
import com.bravelix.android.objects.AccountObj
import com.bravelix.android.objects.JsCommand
import com.bravelix.android.utils.CommonUtilities
import com.bravelix.android.utils.FireBaseUtilities
import com.bravelix.android.utils.Helper
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Also a LocationListener; its onLocationChanged writes the same shared coordinates as the
 * fused-location callback built in getCurrentLocation.
 */
class MainActivity : AppCompatActivity(), LocationListener  {
    /**
     * The string constants are command codes compared against the page's "Cmd" value after it is
     * read with asString, so {"Cmd":6} and {"Cmd":"6"} both become "6" and match GetGPS. The Int
     * constants are request codes for startActivityForResult.
     */
    companion object {
        const val AppInfo = "2"
        /**
         * onCreate appends "&pushtoken=" and the current token to this before loading it.
         */
        const val BASE_URL = "https://api.webapp-host.example/apps/main/?isnotdevice=0&theme=ios&isios=0"
        const val CloseApp = "666"
        const val DelData = "103"
        const val GetAccountInfo = "10"
        const val GetData = "101"
        const val GetGPS = "6"
        /**
         * Name that onDestroy removes from the WebView's JavaScript interfaces.
         */
        private const val JAVASCRIPT_OBJ: String = "androidJs"//javaScript Tag
        const val OpenUrl = "9"
        private const val PICKFILE_REQUEST_CODE = 300
        private const val PICKVIDEOFILE_REQUEST_CODE = 600
        const val PickPhoto = "1"
        const val SaveAccountInfo = "3"
        const val ScanCreditCard = "0"
        const val SendGPSToBackend_Start = "7"
        const val SendGPSToBackend_Stop = "8"
        const val SetData = "100"
        const val ShowMessage = "5"
        private const val TAKEPHOTO_REQUEST_CODE = 400
        private const val TAKEVIDEO_REQUEST_CODE = 500
        const val UpdateData = "102"
        const val UpdatePushInfo = "4"
    }
    private lateinit var binding: ActivityMainBinding
    private var mCameraPhotoPath: String? = null
    /**
     * Set by onShowFileChooser and answered once by the chooser dialog's Cancel item or by
     * onActivityResult. The gallery and photo branches then set it to null, so a later result
     * cannot reach a callback the WebView already consumed.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Empty until the Firebase token task completes. It is read when the start URL is built and
     * again for every AppInfo command, so the page can still obtain it through AppInfo if it
     * arrived after loading.
     */
    private var pushToken = "";
    /**
     * Written by createImageFile just before the camera is launched; the photo branch of
     * onActivityResult reads it to find the captured image.
     */
    var currentPhotoPath: String = ""
    //Location
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    /**
     * The activity's own request code, distinct from CommonUtilities.LOCATION_PERMISSION;
     * onLocationChanged uses it, and its result only restarts location updates.
     */
    var LOCATION_PERMISSION = 111;
    /**
     * Absolute path of the last file made by createFile.
     */
    private var currentFilePath ="";
    /**
     * Drives the start-up permission chain. A location result leads to a camera request, and a
     * camera result leads to a notification request on API 33+ or straight to a restart. A
     * notification result always restarts. A restart starts a fresh MainActivity and finishes this
     * one, so onCreate re-evaluates the grants.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // A location grant starts updates at once. Either way the camera is asked next.
        if (requestCode == CommonUtilities.LOCATION_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission()
                getCurrentLocation()
            }
            else {
                requestCameraPermission()
            }
        }
        else if (requestCode == CommonUtilities.CAMERA_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // POST_NOTIFICATIONS exists only from API 33, so older devices skip that step and
                // restart here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestNotificationPermission();
                } else {
                    System.out.println("Granted")
                    // The new instance reruns onCreate and passes its location check only if
                    // location was granted along the way.
                    val loginIntent = Intent(this, MainActivity::class.java)
                    startActivity(loginIntent)
                    finish();
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestNotificationPermission();
            } else {

                System.out.println("Granted")
                val loginIntent = Intent(this, MainActivity::class.java)
                startActivity(loginIntent)
                finish();
            }
        }else if (requestCode == CommonUtilities.NOTIFICATION_PERMISSION) {
            // Granted or denied, the notification step ends the chain with a restart.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                System.out.println("Granted")

                val loginIntent = Intent(this, MainActivity::class.java)
                startActivity(loginIntent)
                finish();
            }
            else {
                val loginIntent = Intent(this, MainActivity::class.java)
                startActivity(loginIntent)
                finish();
            }
        }
        else if (requestCode == CommonUtilities.STORAGE_PERMISSION) {
            // A storage grant restarts the activity; a denial moves on to the camera request.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val loginIntent = Intent(this, MainActivity::class.java)
                startActivity(loginIntent)
                finish();
            }
            else {
                requestCameraPermission()
            }
        }
        else if(requestCode == LOCATION_PERMISSION){
            getCurrentLocation()
        }
        else if (requestCode == CommonUtilities.CAMERA_PERMISSION2) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(
                    this,
                    "Please allow using camera to take photo.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                dispatchTakePictureIntent();

            }
        }
        else if (requestCode == CommonUtilities.STORAGE_PERMISSION2) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(
                    this,
                    "Error, can not choose picture from library.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                dispatchTakePictureIntent();

            }
        }
        else {
            // Unknown codes go to the base class so fragment and library requests still get their
            // results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Requests write and read storage together under STORAGE_PERMISSION, and only when write
     * storage is not yet granted.
     */
    private fun requestStoragePermission(){
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE),
                CommonUtilities.STORAGE_PERMISSION,
            )
        }
    }
    /**
     * Called only behind an API 33 check. When the permission is already granted nothing is
     * requested and no result callback follows.
     */
    private fun requestNotificationPermission() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                CommonUtilities.NOTIFICATION_PERMISSION,
            )
        }

    }
    /**
     * When the camera is already granted this returns without a request, so
     * onRequestPermissionsResult is not called for the camera step.
     */
    private fun requestCameraPermission(){
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CommonUtilities.CAMERA_PERMISSION,
            )
        }
    }
    /**
     * Same camera request but under CAMERA_PERMISSION2, so its result launches capture instead of
     * continuing the start-up chain. When already granted, capture starts immediately.
     */
    private fun requestCameraPermission2() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CommonUtilities.CAMERA_PERMISSION2,
            )
        } else {
            dispatchTakePictureIntent();

        }
    }
    /**
     * Builds a new request and callback on each call, replaces the lateinit fields that
     * stopLocationUpdates reads, and registers for updates only if fine or coarse location is
     * granted.
     */
    private  fun getCurrentLocation(){

// Adjust the minimum interval and distance as needed for your app's requirements
        try {
            System.out.println("getCurrentLocation Called!");
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)


            // Asks for a fix about every 10000 ms, but an update is delivered only after moving at
            // least 100 m. Granularity follows the granted permission, so a coarse-only grant
            // yields coarse fixes. The first update waits for an accurate fix.
            locationRequest =
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).apply {
                    setMinUpdateDistanceMeters(100f)
                    setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                    setWaitForAccurateLocation(true)}.build()



            // Stores the newest fix in the shared fields read by GetGPS. lastLocation!! throws
            // when a result carries no location; the catch logs it and the previous coordinates
            // stay.
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)

                    try {

                        CommonUtilities.latitude = locationResult.lastLocation!!.latitude;
                        CommonUtilities.longitude = locationResult.lastLocation!!.longitude;

                    }
                    catch ( ex:Exception){
                        System.out.println("Error onLocationResult" + ex.message)
                    }

                }
            }



            // Either permission level is enough. Updates are delivered on the calling thread's
            // Looper; on a thread without one, myLooper() is null and nothing is registered.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Request location updates
                Looper.myLooper()?.let {
                    fusedLocationProviderClient.requestLocationUpdates(
                        locationRequest,
                        locationCallback,
                        it
                    )
                }
            }



        }
        catch (ex:Exception){
            System.out.println("Error to get Location" + ex.message)
        }

    }
    /**
     * The catch also covers the case where getCurrentLocation never ran and the lateinit fields
     * are still unset.
     */
    private fun stopLocationUpdates() {
        try {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        }
        catch ( ex:Exception){

        }
    }

    override fun onDestroy() {
        stopLocationUpdates()
        binding.webView.removeJavascriptInterface(JAVASCRIPT_OBJ)
        super.onDestroy()
    }

    /**
     * OK finishes the activity. Cancel only closes the dialog, leaving this instance without a
     * loaded page because onCreate skipped the WebView setup.
     */
    private fun networkAlert(){
        val builder = AlertDialog.Builder(this, R.style.AlertDialogStyle)
        builder.setTitle(R.string.app_name)
        builder.setMessage("Network is not stable at the moment, please check your network or try again later.")
        builder.setPositiveButton("OK") { dialog, which ->
            this.finish()
        }
        builder.setNegativeButton("Cancel") { dialog, which ->

        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Shows the "notificationMessage" extra that onCreate finds on the launching intent; OK just
     * closes it.
     */
    private fun popupNotificationMessage(_message:String){
        val builder = AlertDialog.Builder(this,R.style.AlertDialogStyle)
        builder.setTitle(R.string.app_name)
        builder.setMessage(_message)
        builder.setPositiveButton("OK") { dialog, which ->


        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }
    //Push
    var myReceiver: BroadcastReceiver = object :  BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            var message = intent.getStringExtra("message");
            displayPushOnWeb(message!!)

        }
    }
    /**
     * The stored pause time is what Helper.needRefresh compares against in onResume. Unregistering
     * here balances the registration in onResume, so push messages reach the page only while the
     * activity is resumed.
     */
    override fun onPause() {
        super.onPause()
        Helper.setPauseTime(this)
        unregisterReceiver(myReceiver)
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
     */
    override fun onResume() {
        super.onResume()

        //Register push
        registerReceiver(myReceiver, IntentFilter("ShowMessage"),
            RECEIVER_NOT_EXPORTED
        )

        // When Helper.needRefresh says so, cache and cookies are cleared and the activity restarts
        // so onCreate loads the page fresh. The error path restarts as well, so the refresh
        // happens even if clearing fails.
        if(Helper.needRefresh(this)){
            System.out.println("Refresh page")
            try {

                binding.webView.clearCache(true)
                CookieManager.getInstance().removeAllCookies{}
                val loginIntent = Intent(this, MainActivity::class.java)
                startActivity(loginIntent)
                this.finish()
            }
            catch ( ex:Exception){
                System.out.println("refresh page error: " +  ex.message!!)
                val loginIntent = Intent(this, MainActivity::class.java)
                startActivity(loginIntent)
                this.finish()
            }

        }
        else{
            System.out.println("No Need to Refresh page")
        }


    }
    /**
     * Activity extension. On API 30+ it lays the window out behind the system bars and shows them;
     * older versions get the equivalent layout flags.
     */
    fun Activity.showSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.show(WindowInsets.Type.systemBars())
        }
        else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
    }

    /**
     * On API 28+ the window is never laid out into the display cutout area.
     */
    fun Activity.showBelowCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
        }
    }
    /**
     * The order matters: view and insets first, then the network check, then the location check,
     * which can return before the WebView is configured; push, account, WebView settings, bridge
     * handler and chrome client follow, and the page is loaded last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pads the root by the system bar insets so the page stays clear of the status and
        // navigation bars. Returning CONSUMED keeps child views from applying the same insets
        // again.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                left = insets.left,
                top = insets.top,
                right = insets.right,
                bottom = insets.bottom,
            )
            WindowInsetsCompat.CONSUMED
        }

        //check back button pressed.
        this.onBackPressedDispatcher.addCallback(this,object: OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                val builder = AlertDialog.Builder(this@MainActivity,R.style.AlertDialogStyle)
                builder.setTitle(R.string.app_name)
                builder.setMessage("Are you sure you want to exit?")
                builder.setPositiveButton("OK") { dialog, which ->
                    this@MainActivity.finish()
                }
                builder.setNegativeButton("Cancel") { dialog, which ->

                }
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()
            }

        })

        CommonUtilities.deviceid = Helper.getUUID(this)
        // Present when the activity is launched from a notification that carries this extra.
        intent.getStringExtra("notificationMessage")?.let { popupNotificationMessage(it) }

        // With no connection only the alert is shown, and none of the setup below runs in this
        // instance.
        if(!Helper.checkConnection(this)){// networkd alert
            networkAlert()
        }
        else{
            // Only coarse location is checked. If it is missing, both levels are requested and
            // onCreate returns; the WebView is set up in the instance that the permission chain
            // restarts.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf<String>(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    CommonUtilities.LOCATION_PERMISSION
                );
                return
            }
            else{
                getCurrentLocation()
            }

            //Push
            initPush();

            //account
            getAccount()


            // Every launch starts with an empty WebView cache and no cookies.
            binding.webView.clearCache(true);
            binding.webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
            binding.webView.getSettings().setSavePassword(true);
            CookieManager.getInstance().removeAllCookies{}
            // Needed for the page's localStorage.
            binding.webView.getSettings().setDomStorageEnabled(true);// localstorage
            // Fixing text zoom at 100 keeps the page layout independent of the system font size.
            binding.webView.getSettings().setTextZoom(100);


            binding.webView.setDefaultHandler(DefaultHandler());

            // The page sends JSON like {"Cmd":"5","Obj":{...}}. An object Obj is kept as its JSON
            // text and any other non-null Obj is kept via asString. Replies go back through
            // function, which can be null, and then nothing is returned. Example:
            // {"Cmd":"103","Obj":{"Key":"k"}} gives cmd "103" and obj "{\"Key\":\"k\"}".
            binding.webView.registerHandler("sendFromWeb") { data, function ->

                System.out.println("get From Web: " + data);
                val jsonParser = JsonParser()

                val jsonTree = jsonParser.parse(data)

                val cmd = JsCommand();
                if (jsonTree.isJsonObject()) {
                    cmd.cmd = jsonTree.getAsJsonObject().get("Cmd").asString
                    if(jsonTree.getAsJsonObject().has("Obj") && !jsonTree.getAsJsonObject().get("Obj").isJsonNull){
                        if(jsonTree.getAsJsonObject().get("Obj").isJsonObject){
                            cmd.obj = jsonTree.getAsJsonObject().get("Obj").asJsonObject.toString()
                        }
                        else{
                            cmd.obj = jsonTree.getAsJsonObject().get("Obj").asString
                        }

                    }

                    System.out.println("handler = sendFromWeb, data from web = " + cmd.cmd + " " + cmd.obj);
                }


                    // Obj is parsed into AccountObj and saved; any parse or save error is
                    // swallowed and no reply is sent.
                    if(cmd.cmd == SaveAccountInfo){

                        try {
                            val account = Gson().fromJson(cmd.obj, AccountObj::class.java)
                            saveAccount(account.username, account.password, account.role)
                        }
                        catch ( ex:Exception){

                        }

                    }
                    else if (cmd.cmd == GetAccountInfo){
                        // Replies with getAccount's JSON, or "{}" if reading the account failed.
                        function?.onCallBack(getAccount())
                    }
                    else if (cmd.cmd == AppInfo){
                        // Reply looks like {"AppId":"YOUR_APP_ID", "AppName":"BraveLix",
                        // "PushToken":"...", "DeviceId":"..."}; PushToken is empty while Firebase
                        // registration is still pending.
                        cmd.obj = "{" +
                                "\"AppId\":\"" + "YOUR_APP_ID" +"\", " +
                                "\"AppName\":\"" + "BraveLix" +"\", " +
                                "\"PushToken\":\"" + pushToken +"\", " +
                                "\"DeviceId\":\"" + CommonUtilities.getDeviceId()+"\"" +
                                "}";


                        if (function != null) {
                            function.onCallBack(cmd.obj)
                        }
                    }
                    else if(cmd.cmd == GetGPS){


                        // The coordinates are sent as strings, for example {"Lat":"52.5",
                        // "Lon":"13.4"}, holding whatever the last location callback stored.
                        cmd.obj = "{" +
                                "\"Lat\":\"" + CommonUtilities.latitude +"\", " +
                                "\"Lon\":\"" + CommonUtilities.longitude+"\"" +
                                "}";

                        System.out.println(cmd.obj)


                        if (function != null) {
                            function.onCallBack(cmd.obj)
                        }
                    }
                    else if(cmd.cmd == UpdateData){

                        // Key, Id and Obj default to empty strings when missing or null and are
                        // passed to Helper.updateData as they are. An object or array Obj is
                        // re-serialized to JSON text; other values use asString.
                        var _id =""
                        var _key =""
                        var _obj =""

                        val jsonTree = jsonParser.parse(cmd.obj)
                        if(jsonTree.isJsonObject) {
                            val objArr = jsonTree.getAsJsonObject();

                            if(objArr.has("Key") && !objArr.get("Key").isJsonNull)
                                _key = objArr.get("Key").asString
                            if(objArr.has("Id") && !objArr.get("Id").isJsonNull)
                                _id = objArr.asJsonObject.get("Id").asString
                            if(objArr.has("Obj") && !objArr.get("Obj").isJsonNull)
                                _obj = objArr.asJsonObject.get("Obj").let { if (it.isJsonObject || it.isJsonArray) Gson().toJson(it) else it.asString }

                        }

                        Helper.updateData(this, _key, _id,_obj)


                        val newCMD = JsCommand();
                        newCMD.cmd = cmd.cmd
                        // The reply is {"Id": "<id>", "Msg": "OK"} whatever the update did; newJ
                        // is only logged.
                        newCMD.obj = "{ \"Id\": \"" + _id + "\", \"Msg\": \"OK\"}"

                        val newJ = Gson().toJson(newCMD.obj);
                        System.out.println(newJ);

                        if (function != null) {
                            function.onCallBack(newCMD.obj)
                        }

                    }

                    else if(cmd.cmd == SetData){

                        // Stores each element of "Objs" under "Key" and replies with the Ids
                        // Helper.setData returned, each paired with its stored object. Example:
                        // {"Key":"notes","Objs":[{"t":1},"x"]} stores "{\"t\":1}" and "x" and
                        // replies {"Key": "notes", "Ids": [{"Id": "<id1>", "Obj": {"t":1}}, {"Id":
                        // "<id2>", "Obj": "x"}]}, in HashMap order rather than input order. Errors
                        // are logged and no reply is sent.
                        try {

                            var _key =""

                            val jsonTree = jsonParser.parse(cmd.obj)
                            var tmpArr = JsonArray();

                            if(jsonTree.isJsonObject  ){
                                if(jsonTree.getAsJsonObject().has("Key") && !jsonTree.getAsJsonObject().get("Key").isJsonNull)
                                    _key = jsonTree.getAsJsonObject().get("Key").asString
                                if(jsonTree.getAsJsonObject().has("Objs") && !jsonTree.getAsJsonObject().get("Objs").isJsonNull)
                                    tmpArr = jsonTree.getAsJsonObject().getAsJsonArray("Objs");

                            }

                            var objIDs = ArrayList<String>()
                            var objMap = HashMap<String, String>()

                            for(jo in tmpArr){
                                // An empty key skips every element, so nothing is stored and the
                                // reply carries "Ids": [].
                                if(_key.length>0 && tmpArr.size()>0 ){
                                    // Objects and arrays are stored as JSON text; primitives are
                                    // stored via asString, so the number 5 becomes "5".
                                    if(jo.isJsonObject || jo.isJsonArray ){
                                        var _obj = Gson().toJson(jo);
                                        var strID  = Helper.setData(this,_key, _obj)
                                        objIDs.add(strID)
                                        objMap.put(strID,_obj)
                                    }
                                    else{
                                        var strID  = Helper.setData(this,_key, jo.asString)
                                        objIDs.add(strID)
                                        objMap.put(strID,jo.asString)
                                    }

                                }
                            }



                            val newCMD = JsCommand()
                            newCMD.cmd = cmd.cmd
                            newCMD.obj = "{" +
                                    "\"Key\": \""+_key+"\", " +
                                    "\"Ids\": "+convertMapToJson(objMap)+"" +
                                    "}"
                            val newJ = Gson().toJson(newCMD.obj);
                            System.out.println(newJ);

                            if (function != null) {
                                function.onCallBack(newCMD.obj)
                            }
                        }
                        catch ( ex:Exception){
                            System.out.println("------ Error: " + cmd.cmd + " : " + cmd.obj)
                        }

                    }
                    else if( cmd.cmd == GetData){

                        // With no "Ids", or an empty array, every entry under "Key" is returned
                        // via Helper.getDataMap; otherwise each listed id is looked up. The reply
                        // is {"Key":"k", "Objs": [{"Id": ..., "Obj": ...}]}, in HashMap order
                        // rather than request order.
                        val jsonTree = jsonParser.parse(cmd.obj)
                        var tmpArr = JsonArray();
                        var _key =""

                        if(jsonTree.isJsonObject){
                            if(jsonTree.getAsJsonObject().has("Key") && !jsonTree.getAsJsonObject().get("Key").isJsonNull)
                                _key = jsonTree.getAsJsonObject().get("Key").asString

                            if(jsonTree.getAsJsonObject().has("Ids") && !jsonTree.getAsJsonObject().get("Ids").isJsonNull)
                                tmpArr = jsonTree.getAsJsonObject().getAsJsonArray("Ids");
                        }

                        var _map : HashMap<String, String> = HashMap<String,String>();
                        if(tmpArr.size()==0 ){
                            _map = Helper.getDataMap(this, _key)
                        }
                        else {
                            for(jo in tmpArr){
                                // An empty key skips every listed id, so the reply's Objs is [].
                                if(_key.length >0 && tmpArr.size()>0 ){
                                    var _id = jo.asString;
                                    var _objstr = Helper.getData(this, _key, _id)
                                    _map.put(_id, _objstr)
                                }
                            }
                        }

                        val newCMD = JsCommand();
                        newCMD.cmd = cmd.cmd
                        newCMD.obj = "{" +
                                "\"Key\":\"" + _key + "\", " +
                                "\"Objs\": " + convertMapToJson(_map) +
                                "" + "}"

                        val newJ = Gson().toJson(newCMD.obj);
                        System.out.println(newJ);

                        if (function != null) {
                            function.onCallBack(newCMD.obj)
                        }
                    }
                    else if( cmd.cmd == DelData){

                        // With no "Ids", or an empty array, Helper.delDataMap removes everything
                        // under "Key". Otherwise each id is deleted and echoed back.
                        val jsonTree = jsonParser.parse(cmd.obj)
                        var tmpArr = JsonArray();
                        var _key =""
                        if(jsonTree.isJsonObject){
                            if(jsonTree.getAsJsonObject().has("Key") && !jsonTree.getAsJsonObject().get("Key").isJsonNull)
                                _key = jsonTree.getAsJsonObject().get("Key").asString
                            if(jsonTree.getAsJsonObject().has("Ids") && !jsonTree.getAsJsonObject().get("Ids").isJsonNull)
                                tmpArr = jsonTree.getAsJsonObject().getAsJsonArray("Ids");
                        }


                        var _ids = ArrayList<String>()


                        // After a whole-key delete the reply's "Ids" is [] because _ids is filled
                        // only in the per-id branch.
                        if(tmpArr.size()==0){
                            Helper.delDataMap(this, _key)
                        }
                        else{
                            for(jo in tmpArr){
                                if(_key.length>0 && tmpArr.size()>0 ){
                                    var _id = jo.asString;
                                    Helper.delData(this, _key, _id)
                                    _ids.add(_id)
                                }
                            }
                        }

                        val newCMD = JsCommand();
                        newCMD.cmd = cmd.cmd
                        newCMD.obj = "{" +
                                "\"Key\":\"" + _key + "\", " +
                                "\"Ids\": " + convertArrayToJson(_ids) +
                                "}"

                        val newJ = Gson().toJson(newCMD.obj);
                        System.out.println(newJ);

                        if (function != null) {
                            function.onCallBack(newCMD.obj)
                        }
                    }
                    else if(cmd.cmd == OpenUrl){

                        // A "Url" ending in ".pdf", in any letter case, is downloaded to the app's
                        // files as tmpPDF.pdf and then opened. Any other URL goes to a browsable
                        // ACTION_VIEW activity.
                        val jsonTree = jsonParser.parse(cmd.obj)
                        var url = "";
                        var title = "";
                        if(jsonTree.isJsonObject){
                            if(jsonTree.getAsJsonObject().has("Url"))
                                url = jsonTree.getAsJsonObject().get("Url").asString
                            if(jsonTree.getAsJsonObject().has("Title"))
                                title = jsonTree.getAsJsonObject().get("Title").asString
                        }

                        if(url.lowercase(Locale.getDefault()).endsWith(".pdf")){
                            loadPdfFromUrl(this,url,"tmpPDF.pdf");
                        }
                        else{
                            val intent = Intent()
                            intent.setData( Uri.parse(url))
                            intent.action = Intent.ACTION_VIEW
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing component and selector leaves resolution to the action,
                            // category and data only.
                            intent.setComponent(null)
                            intent.setSelector(null)
                            startActivity(intent)
                        }
                    }
                    else if (cmd.cmd == CloseApp){
                        // Finishes the activity without the exit confirmation that Back shows.
                        finish()
                    }


            }

            // onShowFileChooser stores the WebView's callback and shows the chooser dialog.
            // Returning true tells the WebView the app will answer that callback later.
            binding.webView.setWebChromeClient(object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams,
                ): Boolean {
                    System.out.println("File Chooser :   called!!!");
                    mFilePathCallback = filePathCallback;

                    selectImage();
                    return true;
                }

                // The permission, prompt, alert and confirm overrides only log and then defer to
                // the default behaviour.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    System.out.println("Request Permission: ");
                    super.onPermissionRequest(request)
                }

                override fun onJsPrompt(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    defaultValue: String?,
                    result: JsPromptResult?,
                ): Boolean {
                    System.out.println("Request Prompt: ");
                    return super.onJsPrompt(view, url, message, defaultValue, result)
                }

                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?,
                ): Boolean {
                    System.out.println("Request Alert: ");
                    return super.onJsAlert(view, url, message, result)
                }

                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?,
                ): Boolean {
                    System.out.println("Request Confirm: ");
                    return super.onJsConfirm(view, url, message, result)
                }

            });



            // The token is appended as it is at this moment, which is empty if Firebase has not
            // answered yet.
            binding.webView.loadUrl(BASE_URL+"&pushtoken=" + pushToken);
        }


    }
    /**
     * Deletes every file in the app's external Pictures directory, which includes photos made by
     * createImageFile, then creates a new temp file there and records its path in currentFilePath.
     */
    private fun createFile(filenamePrefix: String, filenameSuffix: String): File {
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

        val files: Array<File> = storageDir.listFiles()!!;
        for(f in files){
            System.out.println("Files " + f.name);
            f.delete();
        }


        return File.createTempFile(filenamePrefix, filenameSuffix, storageDir).also {
            currentFilePath = it.absolutePath
        }
    }

    /**
     * The authority string must match the FileProvider declared for this app. The read grant lets
     * the chosen viewer open the private file.
     */
    private fun showPDFFile(fileToOpen: File){
        val uri = FileProvider.getUriForFile(
            applicationContext,
            "com.bravelix.android.fileprovider",
            fileToOpen
        );

        val intent = Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setData(uri);
        intent.action = Intent.ACTION_VIEW
        startActivity(intent);


    }

    /**
     * The download runs on a background thread; on success onPostExecute opens the file with
     * showPDFFile.
     */
    private fun loadPdfFromUrl(context: Context, url: String, fileName: String) {
        DownloadPdfTask(context, fileName).execute(url)
    }

    /**
     * The dialog cannot be cancelled, so one of the three items always ends it. "Take Photo" goes
     * through requestCameraPermission2 to capture, "Choose From Gallery" starts GET_CONTENT for
     * images under PICKFILE_REQUEST_CODE, and Cancel answers the WebView with null.
     */
    private fun selectImage(){
        try{
            val options = arrayOf("Take Photo", "Choose From Gallery", "Cancel")
            val builder =
                AlertDialog.Builder(this,R.style.AlertDialogStyle)
            builder.setCancelable(false)
            builder.setTitle("Please Choose")
            builder.setItems(options) { dialog, item ->
                if (options[item] == "Take Photo") {
                    dialog.dismiss()
                    requestCameraPermission2()
                } else if (options[item] == "Choose From Gallery") {


                    dialog.dismiss()
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"

                    startActivityForResult(intent, PICKFILE_REQUEST_CODE)
                } else {
                    dialog.dismiss()
                    if (mFilePathCallback != null) {
                        mFilePathCallback!!.onReceiveValue(null)
                    }
                }
            }
            builder.show()
        }
        catch ( ex:Exception){
            Toast.makeText(this, "Camera Permission error", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Builds a JSON array of strings. An item without a double quote is wrapped in quotes, and one
     * containing a quote is inserted as it is. Example: ["a","b"] becomes ["a", "b"]. strRs longer
     * than "[" means an element is already there, so a ", " separator is added.
     */
    private fun convertArrayToJson(arr: ArrayList<String>): String{
        var strRs = "[";
        for (item in arr){
            var tmpStr = item;
            if(strRs.length > 1){
                if(tmpStr.contains('"')){
                    tmpStr = ", " + tmpStr
                }
                else{
                    tmpStr = ", \"" + tmpStr+"\""
                }

            }
            else{
                if(!tmpStr.contains('"')){
                    tmpStr = "\"" + tmpStr+"\""
                }

            }

            strRs = strRs + tmpStr;

        }
        strRs = strRs +"]";
        return strRs
    }
    /**
     * Turns an id-to-value map into [{"Id": "<id>", "Obj": <value>}, ...]. Example: {"7" to
     * "{\"a\":1}", "8" to "hi"} gives [{"Id": "7", "Obj": {"a":1}}, {"Id": "8", "Obj": "hi"}]. A
     * stored "123" parses as a number, not an object or array, so it is sent as the string "123".
     */
    private fun convertMapToJson(map: HashMap<String, String>): String {
        var strRs = "[";

        for (m in map.keys) {
            var _id: String = m;
            var _obj: String = map.get(m).toString();
            // objects and arrays are stored as JSON, anything else as a plain string
            val isJson = try { JsonParser.parseString(_obj).let { it.isJsonObject || it.isJsonArray } } catch (e: Exception) { false }
            // Only "[" so far means this is the first entry, which gets no leading comma.
            if (strRs.length > 1) {
                if (isJson)
                    strRs = strRs + ", {\"Id\": \"" + _id + "\", \"Obj\": " + _obj + "}"
                else
                    strRs = strRs + ", {\"Id\": \"" + _id + "\", \"Obj\": " + Gson().toJson(_obj) + "}"
            } else{
                if (isJson)
                    strRs = strRs + "{\"Id\": \"" + _id + "\", \"Obj\": " + _obj + "}"
                else
                    strRs = strRs + "{\"Id\": \"" + _id + "\", \"Obj\": " + Gson().toJson(_obj) + "}"
            }
        }

        strRs = strRs +"]";
        return strRs
    }
    /**
     * Serializes the command with Gson and sends the text through the bridge.
     */
    private fun sendCmdToWeb(command: JsCommand){
        val newData = Gson().toJson(command)

        binding.webView.send(newData)// send to web
    }
    /**
     * ShowMessage is inserted without quotes, so the page receives
     * {"Cmd":5,"Obj":{"Message":"..."}} with Cmd as a number.
     */
    fun displayPushOnWeb(message:String){
        // the message is written as an escaped JSON string
        var newData = "{" +
                "\"Cmd\":" + ShowMessage + "," +
                "\"Obj\":{\"Message\":" + Gson().toJson(message) + "}" +
                "}"
        binding.webView.send(newData)// send to web
    }
    /**
     * Does nothing when no activity resolves ACTION_IMAGE_CAPTURE or the file cannot be created.
     * EXTRA_OUTPUT makes the camera write the full image into the FileProvider file, and
     * onActivityResult finds it through currentPhotoPath.
     */
    private fun dispatchTakePictureIntent() {


        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                println("Error create photo file.")
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(
                    this,
                    "com.bravelix.android.fileprovider",
                    photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, TAKEPHOTO_REQUEST_CODE)
            }
        }
    }


    /**
     * Names start with "JPEG_", a yyyyMMdd_HHmmss timestamp and "_"; createTempFile adds random
     * digits before ".jpg", so two photos taken in the same second still get distinct files.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )

        // Save a file: path for use with ACTION_VIEW intents
        currentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Inserts the bitmap into the shared MediaStore images with the title "Title" and returns the
     * content URI string that insertImage gave back.
     */
    fun getImageUri(context: Context, inImage: Bitmap): Uri{
        var bytes =  ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        val path = MediaStore.Images.Media.insertImage(context.contentResolver,inImage,"Title", null)
        return Uri.parse(path)
    }
    /**
     * Looks up the MediaStore DATA column for the URI and returns its first row's value. It
     * returns null when there is no row, when the query returns no cursor, or when the column is
     * missing and the exception is caught. The return inside use leaves the whole function.
     */
    private  fun getRealPathFromURI(contentURI: String): String? {
        val contentUri = Uri.parse(contentURI)
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        var cursor: Cursor? = null
        return try {
            cursor = contentResolver.query(contentUri, projection,null, null, null)
            if (cursor != null) {
                cursor.use {
                    if (it.moveToFirst()) {
                        val columnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                        return it.getString(columnIndex)
                    }
                }
            }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            cursor?.close()
        }
    }
    /**
     * Gallery and camera results each answer and clear mFilePathCallback. Any cancelled request
     * answers the pending callback with null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (requestCode == PICKFILE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (mFilePathCallback == null) {
                return
            }
            try {

                if(data != null){
                    // with no file path to measure, the image is taken as it is
                    val image:File = File(getRealPathFromURI(data.data.toString()) ?: "");

                    // 50 * 1024 * 1024 = 52,428,800 bytes; a larger file is refused and the
                    // chooser is answered with null.
                    val  maxSize = (50 * 1024 * 1024).toLong()
                    if(image.length() > maxSize ){
                        Toast.makeText(this,"Oops, the image is over 50Mb, please try again.",Toast.LENGTH_LONG).show()
                        mFilePathCallback!!.onReceiveValue(null)
                        mFilePathCallback = null
                        return
                    }

                    // parseResult turns the returned intent into the URI array the WebView
                    // expects.
                    mFilePathCallback!!.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                            resultCode,
                            data
                        )
                    )
                }

            } catch (ex: Exception) {
            }
            mFilePathCallback = null
            return

        }
        else if(requestCode == TAKEPHOTO_REQUEST_CODE && resultCode == RESULT_OK){
            if (mFilePathCallback == null) {
                return
            }
            try {

                // The intent's URI is used when present, but an existing file at currentPhotoPath
                // takes precedence as a FileProvider URI, since EXTRA_OUTPUT captures usually
                // return no data URI.
                var mediaFile:Uri?=null
                if(data?.data != null){
                    mediaFile=data?.data;
                }
                val file = File(currentPhotoPath)
                if(file.exists()){
                    mediaFile = FileProvider.getUriForFile(applicationContext, "com.bravelix.android.fileprovider", file);

                }

                mFilePathCallback!!.onReceiveValue(arrayOf(mediaFile!!))


            } catch (ex: Exception) {
            }
            mFilePathCallback = null
            return

        }
        else if (resultCode == RESULT_CANCELED){
            // The WebView gets null so its file input is released.
            mFilePathCallback?.onReceiveValue(null)
            return;
        }
    }

    /**
     * Loads the stored account with Helper.getAccount, reads CommonUtilities.accountObj and
     * decrypts the password with CommonUtilities.DecryptPass. It returns
     * {"Username":...,"Password":...,"Role":...}, or "{}" when any step throws. onCreate calls it
     * and ignores the result.
     */
    private fun getAccount(): String {
        try {
            Helper.getAccount(this)

            val psdEnc = CommonUtilities.accountObj.password
            val psdDec = CommonUtilities.DecryptPass(psdEnc)
            val user = CommonUtilities.accountObj.username
            val role = CommonUtilities.accountObj.role
            return Gson().toJson(mapOf("Username" to user, "Password" to psdDec, "Role" to role))
        }
        catch ( ex:Exception){
            System.out.println("-------Error get account: "+ ex.message!!)
        }
        return "{}"
    }
    /**
     * The stored account is always reset first, so an empty username leaves no account saved.
     * Otherwise the password is encrypted with CommonUtilities.EncryptPass before the fields are
     * stored and saved.
     */
    private fun saveAccount(username: String, password: String, role: String){
        try {
            cleanAccount()
        }
        catch ( ex:Exception){
            System.out.println("-------Error clean account: "+ ex.message!!)
        }

        if(username.length > 0 ){
            val encPass = CommonUtilities.EncryptPass(password)
            CommonUtilities.accountObj.password = encPass
            CommonUtilities.accountObj.username = username
            CommonUtilities.accountObj.role = role
            Helper.saveAccount(this)
        }
    }
    private fun cleanAccount(){
        // Replaces the shared account with a fresh AccountObj and persists that empty state.
        CommonUtilities.accountObj = AccountObj();
        Helper.saveAccount(this)

    }
    //Push
    private fun initPush(){
        // getPushInfo fills the FireBaseUtilities fields before registration; a failure in
        // registerPush is only logged and the app continues without a token.
        CommonUtilities.deviceid = Helper.getUUID(this)
        getPushInfo()

        try {
            registerPush()// to get push notification

        } catch ( ex:Exception) {
            System.out.println("Push Error: " + ex);
        }
    }
    /**
     * FirebaseApp is initialized before FirebaseMessaging.getInstance is used. The device
     * subscribes to the FireBaseUtilities.APPID topic, and the token arrives asynchronously; a
     * failed task leaves pushToken empty.
     */
    private fun registerPush(){

        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().subscribeToTopic(FireBaseUtilities.APPID);

        FirebaseMessaging.getInstance().token.addOnCompleteListener(
            OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                this.pushToken = token;

                System.out.println("Token: " + token);
            }
        )


    }
    //Get App Info
    private fun getPushInfo(){
        // A null versionName becomes the text "null" through toString().
        try {

            val uuid = Helper.getUUID(this)
            FireBaseUtilities.deviceid = uuid
            FireBaseUtilities.version = this.packageManager
                .getPackageInfo(this.packageName, 0).versionName.toString()

        }
        catch (ex: PackageManager.NameNotFoundException){
            ex.printStackTrace()
        }


    }


    //Get location
    override fun onLocationChanged(location: Location) {
        // Requests fine location under the activity's own code when it is missing, but stores the
        // coordinates either way.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            )  != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION)

        }
        CommonUtilities.latitude = location.latitude;
        CommonUtilities.longitude = location.longitude;

        System.out.println("onLocationChanged: " + location.latitude + " " + location.longitude)

    }
    /**
     * The context passed in must be a MainActivity, because onPostExecute casts it to call
     * showPDFFile.
     */
    private class DownloadPdfTask(private val context: Context, private val fileName:String) : AsyncTask<String, Void, File?>() {
        override fun doInBackground(vararg params: String?): File? {
            val pdfUrl = params[0]
            var connection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val url = URL(pdfUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connect()

                // Start connection
                inputStream = BufferedInputStream(url.openStream())

                // Save the file
                val file = File(context.getFilesDir(), fileName)
                outputStream = FileOutputStream(file)
                val data = ByteArray(1024)
                var count: Int


                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while (inputStream.read(data).also { count = it } != -1) {
                    outputStream.write(data, 0, count)
                }

                // Flush and close streams
                outputStream.flush()
                outputStream.close()
                inputStream.close()
                return file
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // after a failure the streams and the connection are still open; closing twice does nothing
                outputStream?.close()
                inputStream?.close()
                connection?.disconnect()
            }
            // Reached only after an exception, so onPostExecute gets null and opens nothing.
            return null
        }

        /**
         * Runs on the main thread; with a null file nothing is shown and no message appears.
         */
        override fun onPostExecute(file: File?) {
            if (file != null) (context as MainActivity).showPDFFile(file)
        }
    }



}
