/*
 * Sets up process-wide services before any activity or worker runs, so Firebase is ready both for
 * the screens and for background sync.
 */
package com.example.jad_app

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp

/**
 * Starts what manifest content providers would otherwise start: FirebaseApp (an existing app is
 * kept) and, on demand, WorkManager with this configuration.
 */
class JadApplication : Application(), Configuration.Provider {
    /**
     * A default Builder, so WorkManager keeps its standard settings; this getter builds a new
     * Configuration each time it is read.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}
