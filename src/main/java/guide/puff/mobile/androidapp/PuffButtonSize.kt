package guide.puff.mobile.androidapp

/**
 * Button size; only two sizes exist.
 */
public enum class PuffButtonSize { Small, Medium }
