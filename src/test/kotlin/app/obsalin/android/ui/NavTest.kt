/*
 * Checks that Nav never leaves its stack empty between snapshot writes while going forward and
 * then back to a new route; the global write observer records the stack size after each write.
 */
package app.obsalin.android.ui

import androidx.compose.runtime.snapshots.Snapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class NavTest {
  @Test
  fun anotherThreadNeverSeesAnEmptyStack() {
    val nav = Nav("chat/new#0")
    val sizes = mutableListOf<Int>()
    val observer = Snapshot.registerGlobalWriteObserver { sizes += nav.stack.size }
    try {
      nav.go("plan")
      nav.back("train")
    } finally {
      observer.dispose()
    }
    assertFalse("sizes seen: $sizes", 0 in sizes)
    assertEquals(listOf("train"), nav.stack.toList())
  }
}
