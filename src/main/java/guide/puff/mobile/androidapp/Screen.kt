package guide.puff.mobile.androidapp

/**
 * Private, so only code in this file can name these destinations.
 */
private enum class Screen {
    Map,
    OfflineMaps,
    TeamList,
    Profile,
}
