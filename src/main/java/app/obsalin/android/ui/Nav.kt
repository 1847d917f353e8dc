package app.obsalin.android.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Lightweight backstack.
 *
 *  - [go]     push a route (a fresh chat is always a distinct, unique entry)
 *  - [swap]   replace the current screen, keep the depth
 *  - [back]   pop; if there is nothing left below, replace the current with [fallback]
 */
class Nav(start: String) {
  val stack = mutableStateListOf(start)
  private var counter = 0

  /**
   * The stack is never empty: it starts with one entry, and clears are always followed by a push
   * in the same snapshot, so no other thread sees the two apart.
   */
  val route: String get() = stack.last()

  fun go(route: String) {
    // Each fresh chat gets its own suffix, such as "chat/new#1" and then "chat/new#2", so two new
    // chats never share a route.
    val r = if (route == "chat/new") "chat/new#${++counter}" else route
    // Bottom tabs and a fresh chat (chat/new#…) are stack roots: entering one clears
    // the backstack so Back exits instead of replaying the previous screen.
    if (r.substringBefore('#') in TABS || r.startsWith("chat/new")) replace(r) else stack += r
  }

  /** Drop the whole backstack and make [route] the only entry. */
  fun replace(route: String) = Snapshot.withMutableSnapshot {
    stack.clear()
    stack += route
  }

  fun swap(route: String) { stack[stack.lastIndex] = route }

  fun back(fallback: String) {
    // The last entry is never popped. It is replaced with fallback instead.
    if (stack.size > 1) stack.removeAt(stack.lastIndex) else replace(fallback)
  }

  companion object {
    /** Tabs are roots: go(tab) clears the stack so leaving the tab can't "back" into the
     *  previous screen. */
    val TABS = setOf("train", "plan", "stats", "me")
  }
}
