/*
 * Pairs a Key with a list of id strings; both start empty.
 */
package com.bravelix.android.objects

import java.util.ArrayList

class DataIds {
    var Key: String = ""
    var Ids: ArrayList<String> = ArrayList()
}
