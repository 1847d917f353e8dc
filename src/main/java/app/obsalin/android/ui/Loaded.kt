package app.obsalin.android.ui

/** Holds a loaded value of type [T]. */
class Loaded<T>(val value: T)
