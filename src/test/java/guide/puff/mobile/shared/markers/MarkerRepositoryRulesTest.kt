/*
 * Runs MarkerRepository on an in-memory SQLite database, with a media API pointed at a fixed local
 * address and a token provider that has nothing. create writes a marker through createMarker and
 * finds its id by title. takeOps reads and clears the outbox, so each assertion sees only the ops
 * of the writes since the last call. The tests cover outbox ops with their base versions,
 * species-row reconciliation, team handling per visibility, the list filter and author resolution
 * in loadMarkerDetail.
 */
package guide.puff.mobile.shared.markers

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import guide.puff.mobile.shared.auth.TokenProvider
import guide.puff.mobile.shared.db.PuffDatabase
import guide.puff.mobile.shared.media.AppFileStore
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.media.MediaApi
import guide.puff.mobile.shared.net.ApiConfig
import guide.puff.mobile.shared.net.AuthorizedApiClient
import guide.puff.mobile.shared.net.createHttpClient
import guide.puff.mobile.shared.team.ActiveTeamRepository
import guide.puff.shared.api.sync.GeoPoint
import guide.puff.shared.model.Visibility
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MarkerRepository's outbox ops and resource reconciliation, the list filter's SQL, loadMarkerDetail's owner rules. */
@RunWith(RobolectricTestRunner::class)
class MarkerRepositoryRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A null database name gives an in-memory database, so every test instance starts empty.
     */
    private val db = PuffDatabase(AndroidSqliteDriver(PuffDatabase.Schema, context, null))
    private val team = ActiveTeamRepository(db)
    /**
     * A provider with no access token and no refresh result.
     */
    private val noTokens = object : TokenProvider {
        override suspend fun currentAccessToken(): String? = null
        override suspend fun refreshAndGetAccessToken(): String? = null
    }
    private val repo = createHttpClient().let { http ->
        val media = MediaApi(ApiConfig("http://127.0.0.1:9/v1"), AuthorizedApiClient(http, noTokens), http)
        MarkerRepository(db, team, CapturedMediaRepository(db, media, AppFileStore(context)))
    }

    /** The outbox as "type op base", oldest first; then emptied, as an accepted push would. */
    private fun takeOps(): List<String> =
        db.localOutboxQueries.selectBatch(100).executeAsList().map { "${it.entityType} ${it.changeType} ${it.baseServerVersion}" }
            .also { db.localOutboxQueries.deleteAll() }

    private fun create(title: String, activity: String? = null, eventAt: String? = null, vararg species: String,
                       visibility: Visibility = Visibility.PRIVATE): String = runBlocking {
        // Each species becomes a new resource row, with a null id and quantity 1.
        repo.createMarker(title, GeoPoint(55.0, 37.0), visibility, activity,
            species.map { MarkerResourceInput(null, it, 1, null, null) }, details = MarkerDetailsInput(eventAt = eventAt))
        // Titles are distinct within each test, so matching on the title finds the marker just
        // created.
        db.mapMarkerQueries.selectAllForList(team.getActiveTeamId()).executeAsList().first { it.title == title }.id
    }

    @Test fun writesQueueOutboxOpsAndReconcileTheSpeciesRows() = runBlocking {
        // With a stored profile, new markers are owned by that user id, as checked below.
        db.userProfileQueries.upsertFull("me", "me@puff.test", null, "2024-01-01T00:00:00Z")
        val id = create("Засидка", "harvest", null, "Утка")
        // A new marker and its row are queued as upserts with a null base version, since neither
        // has a server version yet.
        assertEquals(listOf("map_marker upsert null", "map_marker_resource upsert null"), takeOps())
        val duck = db.mapMarkerResourceQueries.selectByMarkerId(id).executeAsOne()
        // The category comes from the species, and the harvest activity marks the row harvested
        // (1).
        assertEquals(listOf("feathered", 1L), listOf(duck.gameCategory, duck.harvested))
        assertEquals("me", db.mapMarkerQueries.selectById(id).executeAsOne().ownerId)

        // As the server stored them: the marker at version 7, the row at 3.
        db.mapMarkerQueries.updateServerVersion(7, "2024-01-02T00:00:00Z", id)
        // Gives the existing row server version 3, so the update's base version for it can be
        // checked.
        db.mapMarkerResourceQueries.upsertFull(duck.id, id, "Утка", 1, null, null, 1, "feathered", 3, duck.updatedAt)
        team.setActiveTeamId("t1")
        // The row with the existing id is kept and a row with a null id is added. TEAM visibility
        // takes the active team, t1.
        repo.updateMarker(id, "Засидка 2", Visibility.TEAM, "observation",
            listOf(MarkerResourceInput(duck.id, "Утка", 3, "adult", null), MarkerResourceInput(null, "Лось", 1, null, null)),
            MarkerDetailsInput())
        // Each op carries the server version its change is based on: 7 for the marker, 3 for the
        // kept row, null for the new row.
        assertEquals(listOf("map_marker upsert 7", "map_marker_resource upsert 3", "map_marker_resource upsert null"), takeOps())
        val rows = db.mapMarkerResourceQueries.selectByMarkerId(id).executeAsList()
        assertEquals(listOf("Утка" to 3L, "Лось" to 1L), rows.map { it.species to it.quantity })
        assertEquals(duck.id, rows[0].id)
        // Switching the activity to observation clears harvested on the kept row.
        assertEquals(listOf(0L, "ungulate"), listOf(rows[0].harvested, rows[1].gameCategory))
        assertEquals("t1", db.mapMarkerQueries.selectById(id).executeAsOne().teamId)

        // A team marker keeps its team; a species row left out is deleted with its version.
        team.setActiveTeamId("t2")
        repo.updateMarker(id, "Засидка 2", Visibility.TEAM, "observation",
            listOf(MarkerResourceInput(rows[1].id, "Лось", 1, null, null)), MarkerDetailsInput())
        // The dropped row's delete carries its base version 3. The kept row has no server version
        // yet, so its upsert has null.
        assertEquals(listOf("map_marker upsert 7", "map_marker_resource upsert null", "map_marker_resource delete 3"), takeOps())
        assertEquals(listOf("Лось"), db.mapMarkerResourceQueries.selectByMarkerId(id).executeAsList().map { it.species })
        assertEquals("t1", db.mapMarkerQueries.selectById(id).executeAsOne().teamId)
        // PUBLIC visibility drops the team id.
        repo.updateMarker(id, "Засидка 2", Visibility.PUBLIC, "observation", emptyList(), MarkerDetailsInput())
        assertNull(db.mapMarkerQueries.selectById(id).executeAsOne().teamId)
        // Discards this update's ops so the delete below is checked on its own.
        takeOps()

        repo.deleteMarker(id)
        // The delete is based on the marker's server version 7.
        assertEquals(listOf("map_marker delete 7"), takeOps())
        assertNull(db.mapMarkerQueries.selectById(id).executeAsOneOrNull())
        assertTrue(db.mapMarkerResourceQueries.selectByMarkerId(id).executeAsList().isEmpty())
        // Deleting a marker that no longer exists queues nothing.
        repo.deleteMarker(id)
        assertEquals(emptyList<String>(), takeOps())
    }

    @Test fun filterNarrowsByEachFilterAloneAndTogether() = runBlocking {
        // Each marker gets its own activity, date and species, so every filter below selects a
        // known subset.
        val duck = create("Утки", "harvest", "2024-10-05", "Утка")
        val elk = create("Лоси", "observation", "2024-07-15", "Заяц", "Лось")
        val dec = create("Декабрь", "rumor", "2024-12-31T23:00")
        val jan = create("Январь", "rumor", "2025-01-20")
        val undated = create("Без даты", "harvest", null, "Утка")
        team.setActiveTeamId("t1")
        // Created while t1 is active, so it belongs to t1 and is hidden while t2 is active.
        val teamOnly = create("Командная", visibility = Visibility.TEAM)
        team.setActiveTeamId("t2")
        suspend fun shown(f: MarkerFilter) = repo.observeMarkerListItems(f).first().map { it.id }.toSet()

        // The empty filter shows every marker visible under the active team, including the undated
        // one.
        assertEquals(setOf(duck, elk, dec, jan, undated), shown(MarkerFilter.EMPTY))
        assertEquals(setOf(duck, undated), shown(MarkerFilter(activities = setOf("harvest"))))
        // Winter spans the year boundary, so both the December and January markers match.
        assertEquals(setOf(dec, jan), shown(MarkerFilter(seasons = setOf(Season.WINTER))))
        assertEquals(setOf(elk, duck), shown(MarkerFilter(seasons = setOf(Season.SUMMER, Season.AUTUMN))))
        // Any of a marker's rows counts, not only the first.
        assertEquals(setOf(elk), shown(MarkerFilter(gameCategories = setOf("ungulate"))))
        // Both date bounds are inclusive: the markers dated exactly on the lower and upper bound
        // both appear.
        assertEquals(setOf(elk, duck), shown(MarkerFilter(dateFrom = "2024-07-15", dateTo = "2024-10-05")))
        assertEquals(setOf(dec, jan), shown(MarkerFilter(dateFrom = "2024-10-06")))
        assertEquals(setOf(elk), shown(MarkerFilter(dateTo = "2024-07-15")))
        // Filters combine with AND across kinds and OR within a kind. Only the duck marker passes
        // season, category, activity and dates together.
        assertEquals(setOf(duck), shown(MarkerFilter(setOf(Season.AUTUMN, Season.SUMMER), setOf("feathered"),
            setOf("harvest", "observation"), "2024-08-01", "2024-12-31")))
        // Another team's marker shows only while that team is active.
        team.setActiveTeamId("t1")
        assertTrue(teamOnly in shown(MarkerFilter.EMPTY))
    }

    @Test fun detailTellsOwnMarkersFromOthersAndNamesTheAuthor() {
        // Writes a public marker row directly, bypassing the repository, with the given owner and
        // a weather details JSON.
        fun foreign(id: String, owner: String?) = db.mapMarkerQueries.upsertFull(id, "point", owner, 55.0, 37.0, null, null,
            null, "public", null, null, null, null, """{"summary":"Ясно","temperature_c":3}""", null, 4, "2024-01-01T00:00:00Z")
        foreign("m0", null)
        // Without a profile only an owner-less marker is one's own, and nobody is named.
        assertEquals(true to null, repo.loadMarkerDetail("m0")!!.let { it.isOwn to it.authorName })
        // The display name is a single space, which counts as blank.
        db.userProfileQueries.upsertFull("me", "me@puff.test", " ", "2024-01-01T00:00:00Z")
        db.teamMemberQueries.upsertFull("t1", "u2", "petr@puff.test", "Пётр", "member", "2024-01-01T00:00:00Z")
        db.teamMemberQueries.upsertFull("t1", "u3", "ivan@puff.test", null, "member", "2024-01-01T00:00:00Z")
        foreign("m1", "me"); foreign("m2", "u2"); foreign("m3", "u3"); foreign("m4", "u4")
        // Own markers take their author from the profile, others from stored team members. An
        // owner found in neither gives a null name.
        val details = listOf("m0", "m1", "m2", "m3", "m4").map { repo.loadMarkerDetail(it)!! }
        // Only the owner-less marker and the one owned by the profile's user are own.
        assertEquals(listOf(true, true, false, false, false), details.map { it.isOwn })
        // A blank display name gives the e-mail.
        assertEquals(listOf("me@puff.test", "me@puff.test", "Пётр", "ivan@puff.test", null), details.map { it.authorName })
        // The weather summary is parsed out of the stored details JSON.
        assertEquals("Ясно", details[0].details.weatherSummary)
        // An unknown id gives null rather than throwing.
        assertNull(repo.loadMarkerDetail("nothing"))
    }
}
