package guide.puff.mobile.androidapp

/**
 * Adding a tone forces every exhaustive when over this enum to handle it.
 */
enum class BadgeTone { Neutral, Accent, Success, Danger, Warning }
