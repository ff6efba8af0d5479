/*
 * Maps a list index to the key that the key function gives its item.
 */
package guide.puff.mobile.androidapp

class TeamDetailItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
   override fun invoke(index: Int): Any {
      return key(items[index])
   }
}
