package guide.puff.mobile.androidapp

/** Default content type for marker list items: always null. */
@Suppress("PackageDirectoryMismatch")
internal object MarkerDefaultKey : (Any?) -> Any? {
  /**
   * Ignores its argument, so every marker item gets the same null content type.
   */
  override fun invoke(p1: Any?): Any? = null
}
