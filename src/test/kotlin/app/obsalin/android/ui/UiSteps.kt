package app.obsalin.android.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput

/** Steps the setup and model tests share: tap and type by test tag, wait for a node. */
fun ComposeTestRule.tap(tag: String) = onNodeWithTag(tag).performScrollTo().performClick()

fun ComposeTestRule.type(tag: String, text: String) = onNodeWithTag(tag).performScrollTo().performTextInput(text)

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, ms: Long = 20_000) =
    waitUntil(ms) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text, substring = true), useUnmergedTree = true)
    .fetchSemanticsNodes().isNotEmpty()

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
