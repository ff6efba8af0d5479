/*
 * Pairs a draft id with the file path of captured media.
 */
package guide.puff.mobile.shared.markers

data class PendingCapturedMediaRef(
    val draftId: String,
    val filePath: String,
)
