package com.dalberix.folio

import android.app.Application
import androidx.lifecycle.ViewModelProvider

/**
 * The app under Robolectric, which makes a new Application for every test: the view-model factory
 * keeps the first one it was given, so it is dropped here and each test's LibraryStore gets this
 * test's files. The device keystore's stand-in is installed before anything uses it.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStandIn.install()
    }
}
