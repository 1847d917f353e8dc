/*
 * Defines a closed set of four platform kinds.
 */
package app.obsalin.core

/**
 * Declaration order sets each ordinal, from Ios at 0 to Jvm at 3.
 */
enum class PlatformKind { Ios, Android, Web, Jvm }
