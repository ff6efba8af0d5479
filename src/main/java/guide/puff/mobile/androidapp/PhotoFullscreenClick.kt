package guide.puff.mobile.androidapp

/** Click handler for a photo in the gallery: opens it fullscreen. */
internal class PhotoFullscreenClick(
  private val onOpenFullscreen: (PhotoView) -> Unit,
  private val photo: PhotoView,
) : () -> Unit {
  /**
   * Hands the whole PhotoView, not an id, to the fullscreen callback.
   */
  override fun invoke() {
    onOpenFullscreen(photo)
  }
}
