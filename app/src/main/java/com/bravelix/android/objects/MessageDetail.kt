/*
 * Mutable holder for one push message; onMessageReceived fills body, title, sound, command and
 * badge from the data payload.
 */
package com.bravelix.android.objects

class MessageDetail {

    var ack: Int = 0
    var activate: Int = 0
    var id: Int = 0
    var type: Int = 0
    var appname: String = ""
    var body: String = ""
    var sound: String = ""
    var actmsg: String = ""
    var scmd: String = ""
    var title: String = ""
    /**
     * Stays "0" when no badge key arrives, and sendNotification turns it into a count of 0.
     */
    var badge: String = "0"
    var command: String = ""
}
