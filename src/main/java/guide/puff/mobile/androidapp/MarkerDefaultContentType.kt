package guide.puff.mobile.androidapp

/** Default content type for marker list items: always null. */
internal object MarkerDefaultContentType : (Any?) -> Any? {
  /**
   * Ignores its argument, so every marker item gets the same null content type.
   */
  override fun invoke(item: Any?): Any? = null
}
