/*
 * Pairs an image model of any type with an optional cache key.
 */
package guide.puff.mobile.androidapp

data class PhotoView(
	val model: Any,
	val cacheKey: String?,
)
