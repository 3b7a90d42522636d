// A stand-in for Firebase Cloud Messaging, which cannot be had here: only the members that the
// app's push.fcmToken() calls. The token is made on this device, once a run, not by Google's
// servers, so nothing is ever pushed to it.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> = Task("device-" + UUID.randomUUID())

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
