/*
 * Groups the string identifiers of five syncable entity kinds as compile-time constants in one
 * object.
 */
package guide.puff.mobile.shared.sync

object SyncEntityTypes {
    const val MAP_MARKER = "map_marker"
    const val MEDIA_ASSET = "media_asset"
    const val MAP_MARKER_MEDIA = "map_marker_media"
    const val MAP_MARKER_RESOURCE = "map_marker_resource"
    const val USER_PROFILE = "user_profile"
}
