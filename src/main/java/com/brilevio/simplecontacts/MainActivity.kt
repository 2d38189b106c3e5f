/*
 * Starts the Compose UI. It reads the shared repository from the application object and hands it
 * to the root composable, wrapped in the app theme.
 */
package com.brilevio.simplecontacts

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.brilevio.simplecontacts.ui.theme.SimpleContactsTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw under the status/navigation bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // This cast throws ClassCastException unless the running application is
        // SimpleContactsApplication.
        val repository = (application as SimpleContactsApplication).repository
        setContent {
            SimpleContactsTheme {
                SimpleContactsApp(repository = repository)
            }
        }
    }
}
