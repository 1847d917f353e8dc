/*
 * Lists the app's icons as SVG path data on a 24-unit grid, and each entry's name is also the name
 * of the vector built from it. Uppercase commands take absolute coordinates, while lowercase ones
 * are relative to the current point. Very short segments such as h.01 show up as dots once they
 * are stroked with round caps, as in Alert, Info and More.
 */
package app.obsalin.android.ui

/**
 * The app's icon set. Each entry is an SVG path string (24x24 viewport) parsed via
 * [androidx.compose.ui.graphics.vector.PathParser].
 */
enum class Ic(val path: String) {
    Alert("M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18ZM12 7v6M12 17h.01"),
    List("M4 6h16M4 12h16M4 18h10"),
    NewChat("M12 20h9M16.5 3.5a2.1 2.1 0 0 1 3 3L7 19l-4 1 1-4Z"),
    /**
     * The relative moves trace (6,9) to (12,15) to (18,9), a downward V, and ChevUp is the same
     * shape flipped vertically.
     */
    ChevDown("m6 9 6 6 6-6"),
    ChevUp("m6 15 6-6 6 6"),
    Back("m15 18-6-6 6-6"),
    Chev("m9 18 6-6-6-6"),
    Plus("M12 5v14M5 12h14"),
    Up("M12 19V5M5 12l7-7 7 7"),
    Copy("M9 9h11v11H9zM5 15H4V4h11v1"),
    Retry("M3 12a9 9 0 1 0 3-6.7L3 8M3 3v5h5"),
    Chat("M21 12a8 8 0 0 1-11.6 7.1L4 20l1-4.6A8 8 0 1 1 21 12Z"),
    Dumbbell("M6.5 6.5v11M17.5 6.5v11M3 9v6M21 9v6M6.5 12h11"),
    Clip("M9 4h6v3H9zM7 5H5v16h14V5h-2M9 12h6M9 16h4"),
    Bars("M4 20V10M10 20V4M16 20v-7M22 20H2"),
    User("M20 21a8 8 0 0 0-16 0M12 13a5 5 0 1 0 0-10 5 5 0 0 0 0 10Z"),
    Check("M20 6 9 17l-5-5"),
    X("M18 6 6 18M6 6l12 12"),
    Trash("M3 6h18M8 6V4h8v2M6 6l1 14h10l1-14"),
    Edit("M4 20h4L19 9l-4-4L4 16v4Z"),
    Spark("M12 3v4M12 17v4M3 12h4M17 12h4M6 6l2.5 2.5M15.5 15.5 18 18M6 18l2.5-2.5M15.5 8.5 18 6"),
    Bulb("M9 18h6M10 22h4M12 2a7 7 0 0 0-4 12.7V17h8v-2.3A7 7 0 0 0 12 2Z"),
    Clock("M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18ZM12 7v5l3 2"),
    Bell("M6 8a6 6 0 1 1 12 0c0 7 3 9 3 9H3s3-2 3-9M10 21h4"),
    Globe("M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18ZM3 12h18M12 3a14 14 0 0 1 0 18M12 3a14 14 0 0 0 0 18"),
    Db("M4 6c0-1.7 3.6-3 8-3s8 1.3 8 3-3.6 3-8 3-8-1.3-8-3ZM4 6v12c0 1.7 3.6 3 8 3s8-1.3 8-3V6M4 12c0 1.7 3.6 3 8 3s8-1.3 8-3"),
    Info("M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18ZM12 11v6M12 7h.01"),
    Brain("M12 5a3 3 0 0 0-6 0 3 3 0 0 0-2 5 3 3 0 0 0 2 5 3 3 0 0 0 6 0V5ZM12 5a3 3 0 0 1 6 0 3 3 0 0 1 2 5 3 3 0 0 1-2 5 3 3 0 0 1-6 0"),
    Chip("M7 7h10v10H7zM10 3v4M14 3v4M10 17v4M14 17v4M3 10h4M3 14h4M17 10h4M17 14h4"),
    Book("M4 5a2 2 0 0 1 2-2h5v16H6a2 2 0 0 0-2 2ZM20 5a2 2 0 0 0-2-2h-5v16h5a2 2 0 0 1 2 2Z"),
    Scale("M5 4h14l1 16H4zM9 9a3 3 0 0 1 6 0"),
    Skip("M5 5l10 7-10 7zM19 5v14"),
    Lang("M4 5h9M8.5 3v2M6 5c1 4 3.5 7 7 8M11 5c-1 4-3.5 7-7 8M13 21l4-9 4 9M14.5 18h5"),
    /**
     * Three near-zero horizontal segments, drawn as dots with a thicker stroke than any other
     * icon.
     */
    More("M5 12h.01M12 12h.01M19 12h.01"),
    /**
     * A closed square, the only entry drawn with a fill as well as a stroke.
     */
    Stop("M7 7h10v10H7z"),

}
