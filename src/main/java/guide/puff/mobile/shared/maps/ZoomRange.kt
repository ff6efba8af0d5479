/*
 * Pairs a minimum and a maximum zoom level as one value.
 */
package guide.puff.mobile.shared.maps

public data class ZoomRange(val min: Int, val max: Int)
