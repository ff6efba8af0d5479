/*
 * Android entry activity that switches to edge-to-edge drawing and then hands the application's
 * shared container to the Compose App UI.
 */
package guide.puff.mobile.androidapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind transparent dark-style system bars with light symbols.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // The cast throws ClassCastException unless the manifest's application class is
        // PuffApplication.
        val container = (application as PuffApplication).container
        setContent {
            App(container = container)
        }
    }
}
