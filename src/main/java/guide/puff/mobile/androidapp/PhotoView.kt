package guide.puff.mobile.androidapp

/**
 * Equality compares both model and cacheKey, and cacheKey may be null.
 */
public data class PhotoView(
	public final val model: Any,
	public final val cacheKey: String?,
)
