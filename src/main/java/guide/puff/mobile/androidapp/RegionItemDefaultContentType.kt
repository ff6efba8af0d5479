/*
 * Default content-type function that gives null for every item.
 */
package guide.puff.mobile.androidapp

public object RegionItemDefaultContentType : Function1<Any?, Nothing?> {
	public override fun invoke(item: Any?): Nothing? = null
}
