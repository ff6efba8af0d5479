package guide.puff.mobile.androidapp

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Binds fourteen captured values to one Compose call. isValid, isSaving, isEditing, start and end
 * are fixed when the instance is built. The MutableState fields are shared holders, so their
 * current values are read when invoke runs.
 */
class MapWithMarkersScreenLambda123(
    val onAction: () -> Unit,
    val selectionState: MutableState<*>,
    val expandedState: MutableState<*>,
    val visibleState: MutableState<*>,
    val isValid: Boolean,
    val isSaving: Boolean,
    val isEditing: Boolean,
    val conflicts: MutableState<*>,
    val requestReload: MutableState<*>,
    val setAllSelected: (Boolean) -> Unit,
    val start: LocalDate?,
    val end: LocalDate?,
    val hasAnyEmojiFilter: Boolean,
    val clearAll: () -> Unit
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        mapWithMarkersLambda123(
            onAction = onAction, selectionState = selectionState, expandedState = expandedState, visibleState = visibleState, isValid = isValid, isSaving = isSaving, isEditing = isEditing, conflicts = conflicts, requestReload = requestReload, setAllSelected = setAllSelected, start = start, end = end, hasAnyEmojiFilter = hasAnyEmojiFilter, clearAll = clearAll, composer = composer, changed = changed            )
    }
}
