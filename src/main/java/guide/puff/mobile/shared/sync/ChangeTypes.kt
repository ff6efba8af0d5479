/*
 * Defines the two internal string tags for change kinds: upsert and delete.
 */
package guide.puff.mobile.shared.sync

internal const val CHANGE_TYPE_UPSERT: String = "upsert"

internal const val CHANGE_TYPE_DELETE: String = "delete"
