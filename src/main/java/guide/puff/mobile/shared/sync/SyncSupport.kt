/*
 * Maps Visibility to its lowercase name and back by uppercasing.
 */
package guide.puff.mobile.shared.sync

import guide.puff.shared.model.Visibility

internal fun Visibility.toDbString(): String = name.lowercase()

/**
 * Strings matching no constant make valueOf throw IllegalArgumentException.
 */
internal fun String.toVisibility(): Visibility = Visibility.valueOf(uppercase())
