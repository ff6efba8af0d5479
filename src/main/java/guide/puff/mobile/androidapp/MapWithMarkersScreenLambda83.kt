package guide.puff.mobile.androidapp

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import guide.puff.mobile.shared.markers.MarkerEditData

/**
 * Captures the marker form. composeMode, the pending coordinates, composeSaving,
 * canCopyEditForward, teams and editData are fixed at construction, so a change to any of them
 * needs a new instance. pendingMarkerLat, pendingMarkerLng and editData may be null and are
 * forwarded as null. The compose* holders are shared, so they are read live.
 */
class MapWithMarkersScreenLambda83(
    val composeMode: Boolean,
    val pendingMarkerLat: Double?,
    val pendingMarkerLng: Double?,
    val composeSaving: Boolean,
    val canCopyEditForward: Boolean,
    val teams: List<*>,
    val composeIconKey: MutableState<*>,
    val composeCustomUri: MutableState<*>,
    val composePendingDeleteIndex: MutableState<*>,
    val editData: MarkerEditData?,
    val composeName: MutableState<*>,
    val composeHardness: MutableState<*>,
    val composeSmell: MutableState<*>,
    val composeColorHex: MutableState<*>,
    val composeNotes: MutableState<*>,
    val composeStartDate: MutableState<*>,
    val composeEndDate: MutableState<*>,
    val composeVisibility: MutableState<*>,
    val composeTeamId: MutableState<*>,
    val composeDateLocked: MutableState<*>,
    val composeLabels: MutableState<*>,
    val composeErrorMessage: MutableState<*>,
    val showDiscardDialog: MutableState<*>,
    val showDatePicker: MutableState<*>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        mapWithMarkersLambda83(
            composeMode = composeMode, pendingMarkerLat = pendingMarkerLat, pendingMarkerLng = pendingMarkerLng, composeSaving = composeSaving, canCopyEditForward = canCopyEditForward, teams = teams, composeIconKey = composeIconKey, composeCustomUri = composeCustomUri, composePendingDeleteIndex = composePendingDeleteIndex, editData = editData, composeName = composeName, composeHardness = composeHardness, composeSmell = composeSmell, composeColorHex = composeColorHex, composeNotes = composeNotes, composeStartDate = composeStartDate, composeEndDate = composeEndDate, composeVisibility = composeVisibility, composeTeamId = composeTeamId, composeDateLocked = composeDateLocked, composeLabels = composeLabels, composeErrorMessage = composeErrorMessage, showDiscardDialog = showDiscardDialog, showDatePicker = showDatePicker, composer = composer, changed = changed            )
    }
}
