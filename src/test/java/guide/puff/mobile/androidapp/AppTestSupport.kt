package guide.puff.mobile.androidapp

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import stubs.server.StandInApiServer

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Job tests run the real app (MainActivity, PuffApplication's AppContainer) against the backend stand-in, which is
 * started before the application is created so that AppContainer reads its URL.
 */
abstract class AppJobTest {
    companion object {
        lateinit var server: StandInApiServer

        @BeforeClass @JvmStatic fun startBackend() {
            server = StandInApiServer(requestedPort = 0, host = "127.0.0.1").start()
            System.setProperty("puff.api.base.url", server.baseUrl)
        }

        @AfterClass @JvmStatic fun stopBackend() = server.stop()
    }
}

val AppRule.container: AppContainer get() = (activity.application as PuffApplication).container

/** Waits (up to [timeoutMs]) until a node with [text] (or that content description) exists. */
fun AndroidComposeTestRule<*, out ComponentActivity>.awaitText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) {
        onAllNodes(hasText(text, substring = true, ignoreCase = true) or hasContentDescription(text))
            .fetchSemanticsNodes().isNotEmpty()
    }

/** Signs in through the sign-in screen, as a user would. */
fun AppRule.signIn(email: String, password: String) {
    onNodeWithText("Эл. почта").performTextInput(email)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти", ignoreCase = true).performClick()
}

/** Picks [item] from the map screen's menu. */
fun AppRule.menu(item: String) {
    onNodeWithContentDescription("Меню").performClick()
    onNodeWithText(item).performClick()
}

/** Signs in and waits for the first sync. */
fun AppRule.signInAndSync(email: String) {
    signIn(email, "password123")
    awaitText("Синхронизировано:", 20_000)
}

/** Lets the unique work [name] run as if the network came back (and its period passed). */
fun AppRule.runScheduled(name: String) {
    val context = activity.applicationContext
    var info: WorkInfo? = null
    waitUntil(10_000) {
        info = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
            .firstOrNull { it.state == WorkInfo.State.ENQUEUED }
        info != null
    }
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    if (info!!.periodicityInfo != null) driver.setPeriodDelayMet(info!!.id)
    driver.setAllConstraintsMet(info!!.id)
}

private fun View.findMapView(): MapView? =
    this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findMapView() }

/** The map of the renderer's stand-in, once the screen shows one. */
fun AppRule.map(): MapLibreMap? {
    var result: MapLibreMap? = null
    runOnUiThread { activity.window.decorView.findMapView()?.getMapAsync { result = it } }
    return result
}

/** Centres the camera on the point at [zoom] and taps there. */
fun AppRule.tapMap(lat: Double, lon: Double, zoom: Double) {
    waitUntil(10_000) { map()?.style != null }
    runOnUiThread {
        val view = activity.window.decorView.findMapView()!!
        view.getMapAsync { map ->
            map.cameraPosition = CameraPosition.Builder().target(LatLng(lat, lon)).zoom(zoom).build()
            val p = map.projection.toScreenLocation(LatLng(lat, lon))
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                MotionEvent.obtain(0, 0, action, p.x, p.y, 0).also { view.dispatchTouchEvent(it) }.recycle()
            }
        }
    }
    waitForIdle()
}
