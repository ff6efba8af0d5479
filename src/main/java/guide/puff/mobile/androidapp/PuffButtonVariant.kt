package guide.puff.mobile.androidapp

/**
 * Button styles; DangerOutline is a separate variant, not a flag on Danger.
 */
public enum class PuffButtonVariant { Primary, Secondary, Ghost, Danger, DangerOutline }
