/*
 * Maps a list index to the key of that index's item.
 */
package guide.puff.mobile.androidapp

public class RegionItemKey<T>(private val key: Function1<T?, Any>, private val items: List<T?>) : Function1<Int, Any> {
	public override fun invoke(index: Int): Any = key(items[index])
}
