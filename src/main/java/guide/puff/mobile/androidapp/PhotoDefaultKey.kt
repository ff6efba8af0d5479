package guide.puff.mobile.androidapp

/** Default content type for gallery items: always null. */
internal object PhotoDefaultKey : (Any?) -> Any? {
  /**
   * The argument is ignored, so all gallery items share one null content type.
   */
  override fun invoke(p1: Any?): Any? = null
}
