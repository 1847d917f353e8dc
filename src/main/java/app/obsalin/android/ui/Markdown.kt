/*
 * Turns a small markdown subset into Compose text. parse groups the input lines into heading,
 * paragraph and bullet blocks, inline styles the bold and backtick spans inside each block, and
 * Markdown stacks the blocks in a column using the palette's foreground color.
 */
package app.obsalin.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun inline(text: String): AnnotatedString = buildAnnotatedString {
  // Group 1 captures bold text and group 2 captures code, so "a **b** `c`" becomes "a ", bold "b",
  // " ", monospace "c"; unpaired markers stay literal.
  val re = Regex("\\*\\*([^*]+)\\*\\*|`([^`]+)`")
  var i = 0
  for (m in re.findAll(text)) {
    append(text.substring(i, m.range.first))
    if (m.groups[1]?.value != null) {
      withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groups[1]!!.value) }
    } else {
      withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(m.groups[2]?.value ?: "") }
    }
    // Moves the cursor past the match so the next plain gap starts after it.
    i = m.range.last + 1
  }
  append(text.substring(i))
}

private fun parse(text: String): List<Block> {
  val blocks = mutableListOf<Block>()
  val para = mutableListOf<String>()
  // Joins the buffered plain lines with newlines into one paragraph; it runs before each heading
  // or bullet so the blocks keep their order.
  fun flush() { if (para.isNotEmpty()) { blocks += Block.Para(para.joinToString("\n")); para.clear() } }
  for (raw in text.replace("\r", "").lines()) {
    val line = raw.trimEnd()
    val b = Regex("^\\s*[-*•]\\s+(.*)$").find(line)
    val n = Regex("^\\s*(\\d+)[.)、]\\s+(.*)$").find(line)
    val h = Regex("^#{1,6}\\s+(.*)$").find(line)
    // Headings win first, then bullets, then numbers, so "2) step" becomes Bullet("2.", "step").
    when {
      h != null -> { flush(); blocks += Block.Para(h.groupValues[1], true) }
      b != null -> { flush(); blocks += Block.Bullet("•", b.groupValues[1]) }
      n != null -> { flush(); blocks += Block.Bullet("${n.groupValues[1]}.", n.groupValues[2]) }
      line.isBlank() -> flush()
      else -> para += line
    }
  }
  // Emits any paragraph still buffered when the input has no trailing blank line.
  flush()
  return blocks
}

/** Renders headings, bullets, numbered items, bold and inline code as themed text. */
@Composable
fun Markdown(text: String) {
  val p = LocalPalette.current
  Column {
    for (b in parse(text)) when (b) {
      is Block.Para -> Text(inline(b.text), color = p.fg, fontSize = 16.sp, lineHeight = 27.sp,
        fontWeight = if (b.bold) FontWeight.Bold else null,
        modifier = Modifier.padding(bottom = 10.dp))
      is Block.Bullet -> Row(modifier = Modifier.padding(bottom = 4.dp)) {
        // The fixed marker width keeps item text aligned.
        Text(b.marker, color = p.fg, fontSize = 16.sp, modifier = Modifier.width(24.dp))
        Text(inline(b.text), color = p.fg, fontSize = 16.sp, lineHeight = 26.sp)
      }
    }
  }
}
