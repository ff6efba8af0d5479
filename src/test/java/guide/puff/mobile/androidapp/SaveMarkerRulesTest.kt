/*
 * Calls saveMarker directly, without the UI, to check the error state it writes. Each call starts
 * that state at "old" and returns whatever saveMarker left in it. Two failures are tried, a
 * missing latitude and a repository whose table has been dropped. A good save on the app
 * container's repository follows.
 */
package guide.puff.mobile.androidapp

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.markers.MarkerDetailsInput
import guide.puff.mobile.shared.markers.MarkerRepository
import guide.puff.mobile.shared.team.ActiveTeamRepository
import guide.puff.shared.model.Visibility
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** saveMarker turns a failed save into the form's error message instead of a crash. */
@RunWith(RobolectricTestRunner::class)
class SaveMarkerRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val container = (context as PuffApplication).container

    /**
     * Only the repository and the coordinates vary, and the other arguments are fixed. The
     * non-null start value lets the test tell a cleared message (null) from an untouched one.
     */
    private fun save(repo: MarkerRepository, lat: Double?, lon: Double?): String? {
        val error = mutableStateOf<String?>("old")
        runBlocking {
            saveMarker(null, repo, "Точка", Visibility.PRIVATE, "harvest", emptyList(), MarkerDetailsInput(),
                emptyList(), lat, lon, context, error)
        }
        return error.value
    }

    @Test fun aSaveWithoutCoordinatesOrWithAFailingRepositoryGivesTheMessage() {
        assertTrue(save(container.markerRepository, null, 37.0)!!.startsWith("Не удалось сохранить точку"))
        // With a null name, the Android driver opens a separate in-memory database built from the
        // same schema.
        val driver = AndroidSqliteDriver(PuffDatabase.Schema, context, null)
        val broken = PuffDatabase(driver).let { MarkerRepository(it, ActiveTeamRepository(it), container.capturedMediaRepository) }
        // The table is dropped after the repository is built, so its writes fail at run time
        // rather than at construction.
        driver.execute(null, "DROP TABLE mapMarker", 0)
        assertTrue(save(broken, 55.0, 37.0)!!.startsWith("Не удалось сохранить точку"))
        // A save that works clears the message.
        assertEquals(null, save(container.markerRepository, 55.0, 37.0))
    }
}
