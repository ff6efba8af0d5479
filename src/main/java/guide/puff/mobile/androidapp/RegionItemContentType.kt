/*
 * Maps an index to its item's content type; out-of-range indices throw.
 */
package guide.puff.mobile.androidapp

public class RegionItemContentType<T>(private val contentType: Function1<T?, Any?>, private val items: List<T?>) : Function1<Int, Any?> {
	public override fun invoke(index: Int): Any? = contentType(items[index])
}
