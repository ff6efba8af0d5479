/*
 * Maps a list index to the content type of the item at that position.
 */
package guide.puff.mobile.androidapp

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
