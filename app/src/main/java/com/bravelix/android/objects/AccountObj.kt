/*
 * Holds one account's login and profile fields. @SerializedName maps the capitalized JSON keys
 * onto the first three properties, while Gson matches the others by their own names, and
 * Serializable lets Java serialization write the object.
 */
package com.bravelix.android.objects

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AccountObj : Serializable {
    @SerializedName("Username")
    var username: String = ""
    @SerializedName("Password")
    var password: String = ""
    @SerializedName("Role")
    var role: String = ""
    var FirstName: String = ""
    var LastName: String = ""
    var PhoneNumber: String = ""
    var Email: String = ""
    var YearOfBirth: String = ""
    var Address: String = ""
    var City: String = ""
    var Province: String = ""
    var PostalCode: String = ""
    var ReceiveNotification: Boolean = true
}
