package guide.puff.mobile.androidapp

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Has the same fields as MapWithMarkersScreenLambda123 but forwards to mapWithMarkersLambda47, so
 * the two classes are not interchangeable. Its Boolean and date fields are fixed at construction,
 * so a changed flag needs a new instance.
 */
class MapWithMarkersScreenLambda47(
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
        mapWithMarkersLambda47(
            onAction = onAction, selectionState = selectionState, expandedState = expandedState, visibleState = visibleState, isValid = isValid, isSaving = isSaving, isEditing = isEditing, conflicts = conflicts, requestReload = requestReload, setAllSelected = setAllSelected, start = start, end = end, hasAnyEmojiFilter = hasAnyEmojiFilter, clearAll = clearAll, composer = composer, changed = changed        )
    }
}
