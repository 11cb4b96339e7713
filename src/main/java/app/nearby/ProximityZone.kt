/*
 * Orders proximity zones by level and gives each a display label.
 */
package app.nearby

enum class ProximityZone(val level: Int, val label: String) {
    IN_RANGE(0, "In Range"),
    NEARBY(1, "Nearby"),
    VERY_CLOSE(2, "Very Close"),
    ;

    companion object
}
