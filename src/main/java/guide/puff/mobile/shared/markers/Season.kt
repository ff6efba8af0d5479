/*
 * Maps each season to a set of month numbers, with WINTER spanning 12, 1 and 2.
 */
package guide.puff.mobile.shared.markers

enum class Season(val months: Set<Int>) {
    SPRING(setOf(3, 4, 5)),
    SUMMER(setOf(6, 7, 8)),
    AUTUMN(setOf(9, 10, 11)),
    WINTER(setOf(12, 1, 2)),
}
