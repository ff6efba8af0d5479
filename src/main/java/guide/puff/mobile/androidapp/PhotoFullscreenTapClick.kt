package guide.puff.mobile.androidapp

/** Second click handler in the gallery that opens a photo fullscreen. */
internal class PhotoFullscreenTapClick(
  private val onOpenFullscreen: (PhotoView) -> Unit,
  private val view: PhotoView,
) : () -> Unit {
  /**
   * Forwards the stored view unchanged, exactly as PhotoFullscreenClick does.
   */
  override fun invoke() {
    onOpenFullscreen(view)
  }
}
