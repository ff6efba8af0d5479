/*
 * Exercises sync through the running MainActivity and the test backend. It covers the first sync
 * after sign-in, a failed first sync recovered by the scheduled "sync-now" job, background push
 * and pull including a photo upload, the two conflict choices, and the running, done and failed
 * states of a run. Pins are read from the MapLibre GeoJSON source "puff-markers" rather than from
 * screen text. Manual runs are tracked through WorkManager's unique work "sync-manual". Most steps
 * poll with timeouts because the work runs asynchronously.
 */
package guide.puff.mobile.androidapp

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import guide.puff.mobile.shared.markers.MarkerDetailsInput
import guide.puff.shared.model.Visibility
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncJobsTest : AppJobTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Fixed bytes used as photo content. The upload check compares the bytes stored on the server
     * with this array.
     */
    private val photo = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4)

    /** Pins on the map: marker id to the title it shows. */
    private fun pins(): Map<String, String?> {
        // Empty until the map and its style are loaded, which is why callers poll instead of
        // reading once.
        val source = rule.map()?.style?.getSourceAs<GeoJsonSource>("puff-markers") ?: return emptyMap()
        // A feature without an id property throws here. A missing title maps to null.
        return source.features.associate { it.getStringProperty("id")!! to it.getStringProperty("title") }
    }

    /**
     * Passes only when the pin exists and shows exactly this title, so it also waits out a stale
     * title.
     */
    private fun awaitPin(id: String, title: String?) = rule.waitUntil(15_000) { pins().let { id in it && it[id] == title } }

    /** "Синхронизировать" from the menu; waits for that run to end. */
    private fun syncFromMenu(): WorkInfo.State {
        val manager = WorkManager.getInstance(rule.activity.applicationContext)
        // Ids of runs that existed before the click, so an earlier finished run is not taken for
        // this one.
        val before = manager.getWorkInfosForUniqueWork("sync-manual").get().map { it.id }
        rule.onNodeWithContentDescription("Меню").performClick()
        rule.onNodeWithText("Синхронизировать", ignoreCase = true).performClick()
        var info: WorkInfo? = null
        rule.waitUntil(15_000) {
            // Takes the first new run that reached a finished state: succeeded, failed or
            // cancelled.
            info = manager.getWorkInfosForUniqueWork("sync-manual").get().firstOrNull { it.id !in before && it.state.isFinished }
            info != null
        }
        // info is non-null here because waitUntil returns only after the lambda found a finished
        // run; on timeout it throws instead.
        return info!!.state
    }

    private fun createAccount(email: String): String = server.createUser(email, "password123", "Ива")

    private fun signInAndAwaitFirstSync(email: String) {
        rule.signIn(email, "password123")
        rule.awaitText("Синхронизировано:", 15_000)
        awaitNoRunningBadge()
    }

    /**
     * Waits until no node's text equals "Синхронизация" (case ignored), meaning the running badge
     * has gone.
     */
    private fun awaitNoRunningBadge() =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Синхронизация", ignoreCase = true)).fetchSemanticsNodes().isEmpty() }

    @Test fun firstSyncBringsTeamsMarkersAndProfileAndShowsThem() {
        val me = createAccount("first@puff.test")
        val team = server.createTeam(me, "Лесники")
        val mine = server.createMarker(me, "Солонец", 55.0, 37.0, visibility = "team", teamId = team)
        server.addResource(mine, "лось", quantity = 2)
        server.attachPhoto(mine, photo)
        val other = server.createUser("other1@puff.test")
        server.addTeamMember(team, other)
        val theirs = server.createMarker(other, "Лабаз", 55.1, 37.1, visibility = "team", teamId = team)

        signInAndAwaitFirstSync("first@puff.test")
        rule.awaitText("Лесники")
        awaitPin(mine, "Солонец")
        awaitPin(theirs, "Лабаз")
        // The pulled data must also be in the local repository: one resource with its quantity,
        // and one media entry with a download URL.
        val detail = rule.container.markerRepository.loadMarkerDetail(mine)!!
        assertEquals(listOf("лось" to 2), detail.resources.map { it.species to it.quantity })
        assertNotNull(detail.media.single().downloadUrl)
        assertEquals(me, rule.container.currentUserId())
    }

    @Test fun failedFirstSyncHandsOverToAScheduledSync() {
        val me = createAccount("fallback@puff.test")
        val marker = server.createMarker(me, "Вышка", 56.0, 38.0)
        // The next GET /teams answers 503, so the sync at sign-in fails and shows the error.
        // runScheduled then runs the queued "sync-now" job, which succeeds.
        server.failNext("GET", "/teams", 503)

        rule.signIn("fallback@puff.test", "password123")
        rule.awaitText("Ошибка синхронизации")
        rule.runScheduled("sync-now")
        rule.awaitText("Синхронизировано:", 15_000)
        awaitPin(marker, "Вышка")
        assertEquals(me, rule.container.currentUserId())
    }

    @Test fun backgroundSyncPushesUploadsAndPulls() {
        val me = createAccount("bg@puff.test")
        val team = server.createTeam(me, "Загонщики")
        val other = server.createUser("other2@puff.test")
        server.addTeamMember(team, other)
        val theirs = server.createMarker(other, "Кормушка", 55.2, 37.2, visibility = "team", teamId = team)
        signInAndAwaitFirstSync("bg@puff.test")
        awaitPin(theirs, "Кормушка")

        // A save with a photo: triggerNow runs once the network is there.
        val container = rule.container
        // The capture is queued first and passed to saveMarker as a draft, so it can be checked on
        // the server as a media link of the new marker.
        val draft = container.capturedMediaRepository.enqueueCapture(photo, "image/jpeg")
        runBlocking {
            saveMarker(
                null, container.markerRepository, "Тропа", Visibility.PRIVATE, "observation", emptyList(),
                MarkerDetailsInput(), listOf(draft), 55.3, 37.3, rule.activity, mutableStateOf(null),
            )
        }
        rule.runScheduled("sync-now")
        // Polls until the marker reaches the server under this user. The media link is awaited
        // separately, as it can arrive later.
        rule.waitUntil(15_000) { server.markers().any { it.title == "Тропа" && it.ownerId == me } }
        val created = server.markers().single { it.title == "Тропа" }
        rule.waitUntil(15_000) { server.mediaLinks(created.id).isNotEmpty() }
        assertTrue(server.mediaBytes(server.mediaLinks(created.id).single().mediaId)!!.contentEquals(photo))

        // Another user's change comes with the periodic sync.
        server.updateMarker(theirs) { it.title = "Кормушка у реки" }
        // Runs the periodic "sync" job, which must pull the other user's rename.
        rule.runScheduled("sync")
        awaitPin(theirs, "Кормушка у реки")

        // And with "Синхронизировать" from the menu.
        val added = server.createMarker(other, "Засидка", 55.4, 37.4, visibility = "team", teamId = team)
        syncFromMenu()
        awaitPin(added, "Засидка")
    }

    @Test fun conflictKeepMineAndTakeServer() {
        val me = createAccount("conflict@puff.test")
        val keep = server.createMarker(me, "Старое А", 55.5, 37.5)
        val take = server.createMarker(me, "Старое Б", 55.6, 37.6)
        signInAndAwaitFirstSync("conflict@puff.test")
        awaitPin(take, "Старое Б")
        val repo = rule.container.markerRepository
        runBlocking {
            // Both markers are changed locally and then on the server, so the next sync meets a
            // conflict on each.
            repo.updateMarker(keep, "Моё А", Visibility.PRIVATE, null, emptyList(), MarkerDetailsInput())
            repo.updateMarker(take, "Моё Б", Visibility.PRIVATE, null, emptyList(), MarkerDetailsInput())
        }
        server.updateMarker(keep) { it.title = "Серверное А" }
        server.updateMarker(take) { it.title = "Серверное Б" }

        syncFromMenu()
        rule.awaitText("Конфликт синхронизации")
        // After "Оставить моё", the local title reaches the server only once the "sync-now" job
        // has run.
        rule.onNodeWithText("Оставить моё", ignoreCase = true).performClick()
        rule.runScheduled("sync-now")
        rule.waitUntil(15_000) { server.marker(keep)!!.title == "Моё А" }
        awaitPin(keep, "Моё А")

        // The second marker's conflict is shown next and is resolved the other way.
        rule.awaitText("Конфликт синхронизации")
        rule.onNodeWithText("Взять с сервера", ignoreCase = true).performClick()
        awaitPin(take, "Серверное Б")
        // The local change is gone: the next sync sends nothing and raises no conflict.
        syncFromMenu()
        assertEquals("Серверное Б", server.marker(take)!!.title)
        // Lets the UI settle before checking that no conflict message appears.
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText("Конфликт синхронизации")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun syncStateFollowsARun() {
        createAccount("state@puff.test")
        signInAndAwaitFirstSync("state@puff.test")
        // Time of the first sync. The delayed run below must replace it.
        val firstSync = rule.container.syncEngine.lastSyncedAt.value
        // One rate-limited pull keeps the run going for a second.
        server.failNext("GET", "/sync/pull", 429)
        rule.onNodeWithContentDescription("Меню").performClick()
        rule.onNodeWithText("Синхронизировать", ignoreCase = true).performClick()
        // The running badge must appear during the delayed run and then go away.
        rule.awaitText("Синхронизация")
        awaitNoRunningBadge()
        assertNotEquals(firstSync, rule.container.syncEngine.lastSyncedAt.value)
        // The 429 is absorbed within the run, so the run ends without an error message.
        assertTrue(rule.onAllNodes(hasText("Ошибка синхронизации", ignoreCase = true)).fetchSemanticsNodes().isEmpty())

        // A 403 ends the run: WorkManager reports FAILED and the UI shows the error.
        server.failNext("GET", "/sync/pull", 403)
        assertEquals(WorkInfo.State.FAILED, syncFromMenu())
        rule.awaitText("Ошибка синхронизации")
    }
}
