package com.gardevio.imonit.push

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** This device's Firebase Cloud Messaging token, for the family server to push to. */
suspend fun fcmToken(): String? = withContext(Dispatchers.IO) {
    // Tasks.await blocks until the token is fetched, so it runs off the main thread.
    Tasks.await(FirebaseMessaging.getInstance().token)
}
