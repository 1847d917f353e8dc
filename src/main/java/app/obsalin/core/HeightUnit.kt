/*
 * Height units, each giving its string form through the wire property of Wire.
 */
package app.obsalin.core

enum class HeightUnit(override val wire: String) : Wire {
    Cm("cm"),
    FtIn("ft_in"),
}
