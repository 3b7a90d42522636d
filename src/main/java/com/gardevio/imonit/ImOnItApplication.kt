/*
 * Application subclass that lazily creates a single task repository over the app database and, on
 * startup, registers the "family" notification channel used for activity alerts.
 */
package com.gardevio.imonit

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import com.gardevio.imonit.data.TaskRepository
import com.gardevio.imonit.data.local.AppDatabase

class ImOnItApplication : Application() {
    /**
     * Built on first access, so the database opens only when something reads the repository.
     */
    val repository: TaskRepository by lazy {
        TaskRepository(AppDatabase.build(this))
    }

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            "family",
            "Family activity",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Claims, approvals, gifts, and celebrations"
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
