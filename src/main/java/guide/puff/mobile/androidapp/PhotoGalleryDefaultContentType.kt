package guide.puff.mobile.androidapp

/** Default content type for photo gallery items: none. */
object PhotoGalleryDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own content type.
     */
    override fun invoke(item: Any?): Any? = null
}
