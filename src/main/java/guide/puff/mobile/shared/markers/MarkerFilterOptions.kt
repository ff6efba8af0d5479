/*
 * Fixed lists of game category and activity keys for marker filtering.
 */
package guide.puff.mobile.shared.markers

val FILTER_GAME_CATEGORIES: List<String> = listOf("feathered", "fur", "ungulate", "big_game")

val FILTER_ACTIVITIES: List<String> = listOf("harvest", "observation", "rumor")
