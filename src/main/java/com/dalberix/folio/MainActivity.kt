package com.dalberix.folio

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    /**
     * A ViewModel survives configuration changes, so the store outlives activity recreation.
     */
    private val library: LibraryStore by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light status bar style with transparent scrims.
        enableEdgeToEdge(SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT))
        setContent { FolioTheme { FolioApp(library) } }
    }

    override fun onStart() { super.onStart(); library.updates.check() }
    /**
     * Flushing before super.onStop writes pending state every time the activity stops.
     */
    override fun onStop() { library.flush(); super.onStop() }
}
