package app.obsalin.android.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement

// Steps the UI tests share: tap and type by test tag, wait for a node, answer a dialog.

/** Clicks the node tagged [tag], scrolled into view when it lies on a scrolling page. */
fun ComposeTestRule.tap(tag: String) {
    val node = onNodeWithTag(tag)
    runCatching { node.performScrollTo() }
    node.performClick()
}

fun ComposeTestRule.type(tag: String, text: String) = onNodeWithTag(tag).performScrollTo().performTextInput(text)

/** Replaces the text of the field tagged [tag]. */
fun ComposeTestRule.fill(tag: String, text: String) = onNodeWithTag(tag).performTextReplacement(text)

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, ms: Long = 20_000, unmerged: Boolean = true) =
    waitUntil(ms) { onAllNodes(matcher, useUnmergedTree = unmerged).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text, substring = true), useUnmergedTree = true)
    .fetchSemanticsNodes().isNotEmpty()

/** Taps the button labelled [label] in the open dialog. */
fun ComposeTestRule.inDialog(label: String) {
    val button = hasText(label) and hasClickAction() and hasAnyAncestor(hasTestTag("dialog"))
    waitFor(button, unmerged = false)
    onNode(button).performClick()
}

/** Opens a page of the Me tab by its row. */
fun ComposeTestRule.openMe(row: String) {
    tap("tab-me")
    tap(row)
}

/** Fills the Custom provider at [url] in ModelForm and runs its connection test. */
fun ComposeTestRule.customModel(url: String, key: String = "stub-key") {
    tap("provider-custom")
    type("base-url", url)
    type("api-key", key)
    type("model-id", "stub-model")
    tap("test-connection")
    waitFor(hasTestTag("test-result"))
    waitForIdle()
}
