package com.bravelix.android.objects

/**
 * Both fields default to empty strings, so neither is ever null.
 */
class JsCommand {
    var Cmd: String = ""
    var Obj: String = ""
}
