package guide.puff.mobile.shared.markers

/**
 * Filter state for map markers.
 *
 * Empty sets mean "no filter applied" (show all).
 */
data class MarkerFilter(
    val seasons: Set<Season> = emptySet(),
    val gameCategories: Set<String> = emptySet(),
    val activities: Set<String> = emptySet(),
    val dateFrom: String? = null,
    val dateTo: String? = null,
) {
    /**
     * A single open date bound is enough to make the filter active.
     */
    val isActive: Boolean
        get() = seasons.isNotEmpty() ||
            gameCategories.isNotEmpty() ||
            activities.isNotEmpty() ||
            dateFrom != null ||
            dateTo != null

    companion object {
        /**
         * Default instance; isActive is false.
         */
        val EMPTY = MarkerFilter()
    }
}
