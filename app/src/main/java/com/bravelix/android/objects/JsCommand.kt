/*
 * Gson maps the JSON fields "Cmd" and "Obj" onto cmd and obj; both default to empty.
 */
package com.bravelix.android.objects

import com.google.gson.annotations.SerializedName

class JsCommand {
    @SerializedName("Cmd")
    var cmd: String = ""
    @SerializedName("Obj")
    var obj: String = ""
}
