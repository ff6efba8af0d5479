package guide.puff.mobile.androidapp

/**
 * The destinations App switches between.
 */
enum class Screen {
    Map,
    OfflineMaps,
    TeamList,
    Profile,
}
