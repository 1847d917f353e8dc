/*
 * Defines the two supported weight units, each carrying its stable wire string through Wire.
 */
package app.obsalin.core

public enum class WeightUnit(override val wire: String) : Wire {
    Kg("kg"),
    Lb("lb"),
}
