/*
 * Pairs a Key with a list of object strings; both start empty.
 */
package com.bravelix.android.objects

import java.util.ArrayList

class DataObjs {
    var Key: String = ""
    var Objs: ArrayList<String> = ArrayList()
}
