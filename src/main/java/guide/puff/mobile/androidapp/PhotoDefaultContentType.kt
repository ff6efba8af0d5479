package guide.puff.mobile.androidapp

/** Default content type for gallery items: always null. */
internal object PhotoDefaultContentType : (Any?) -> Any? {
  /**
   * The argument is ignored, so all gallery items share one null content type.
   */
  override fun invoke(item: Any?): Any? = null
}
