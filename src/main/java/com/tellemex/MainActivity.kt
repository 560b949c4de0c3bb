package com.tellemex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.tellemex.notification.FishTokNotificationManager
import com.tellemex.ui.theme.FishTokTheme
import com.tellemex.ui.viewmodel.FishTokViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: FishTokViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Edge-to-edge is enabled before setContent so the first composed frame already draws
        // behind the system bars.
        enableEdgeToEdge()
        
        // Register the app's notification channels
        FishTokNotificationManager.initNotificationChannels(this)

        setContent {
            FishTokTheme {
                FishTokMainApp(viewModel = viewModel)
            }
        }
    }
}
