package app.obsalin.core

/**
 * A value that carries its own stable wire string.
 */
public interface Wire {
    /**
     * Enums implement this by passing the string through their constructor, as WeightUnit does.
     */
    public val wire: String
}
