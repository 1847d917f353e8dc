/*
 * Builds a four-step form for adding or editing a model provider: pick a provider card from the
 * loaded catalog, enter its address and key, choose or type a model, then run a connection test.
 * All edits live in local Compose state. That state is folded into a ProviderDraft and reported
 * through onChange, together with whether the last test passed. Every input change calls
 * resetTest, so a passing result always refers to the current field values. The top-level helpers
 * turn provider kinds and test error codes into display text through Strings.
 */
package app.obsalin.android.ui.pages

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obsalin.android.ui.Btn
import app.obsalin.android.ui.BtnKind
import app.obsalin.android.ui.Check
import app.obsalin.android.ui.ErrBox
import app.obsalin.android.ui.Field
import app.obsalin.android.ui.Ic
import app.obsalin.android.ui.Icon
import app.obsalin.android.ui.Input
import app.obsalin.android.ui.LocalApp
import app.obsalin.android.ui.LocalPalette
import app.obsalin.android.ui.Muted
import app.obsalin.android.ui.Option
import app.obsalin.android.ui.P
import app.obsalin.android.ui.Section
import app.obsalin.android.ui.Spinner
import app.obsalin.android.ui.Strings
import app.obsalin.android.ui.load
import app.obsalin.core.ProviderDraft
import app.obsalin.core.ProviderKind

import kotlinx.coroutines.launch

/**
 * 平铺式最小表单：
 *   步骤 1 选服务商 → 步骤 2 填 URL / Key → 步骤 3 选/填模型 → 步骤 4 测试连接。
 */

/** 连通性测试错误：有 `err.<code>` 文案则用之，否则原样；为空返回空串。 */
fun testError(t: Strings, error: String?): String {
  if (error == null) return ""
  val key = "err.$error"
  // For example, error "timeout" is looked up as "err.timeout"; if Strings has that key its text
  // is shown, otherwise the raw "timeout" is shown.
  return if (t.has(key)) t(key) else error
}

/**
 * Unlike providerLabel, kinds other than Custom and Dashscope fall back to the caller's name
 * instead of kind.label.
 */
fun providerName(kind: ProviderKind, name: String, t: Strings): String = when (kind) {
  ProviderKind.Custom -> t("model.custom")
  ProviderKind.Dashscope -> t("model.dashscope")
  else -> name
}

/** 服务商标签：自定义与 DashScope 用文案，其余用 kind.label。 */
fun providerLabel(kind: ProviderKind, t: Strings): String = when (kind) {
  ProviderKind.Custom -> t("model.custom")
  ProviderKind.Dashscope -> t("model.dashscope")
  else -> kind.label
}

/** 新增时 [existingId] 为空；API Key 留空则草稿中传 null。 */
@Composable
fun ModelForm(existingId: String? = null, onChange: (ModelFormState) -> Unit) {
  val app = LocalApp.current
  val t = app.t
  val p = LocalPalette.current

  // Until loading finishes, catalog is null, so no cards are drawn and the form ends after step 1.
  val catalog by load(topics = emptySet()) { models.catalog() }

  var kind: ProviderKind? by remember { mutableStateOf(null) }
  var baseUrl by remember { mutableStateOf("") }
  var apiKey by remember { mutableStateOf("") }
  var modelId by remember { mutableStateOf("") }
  var image by remember { mutableStateOf(false) }
  var thinking by remember { mutableStateOf(false) }
  // The first value is the status string that the code branches on, and the second is the failure
  // text shown in the result area.
  var test: Pair<String, String?> by remember { mutableStateOf("idle" to null) } // first: "idle" | "testing" | "ok" | "fail"；second: 失败信息

  // 字段一改，旧的测试结果即作废
  fun resetTest() { test = "idle" to null }
  // The draft stays null until a provider is picked; a blank URL or key becomes null, while
  // modelId is only trimmed and may be empty.
  val selectedKind = kind
  val draft = selectedKind?.let {
    ProviderDraft(
      existingId,
      it,
      baseUrl.trim().ifEmpty { null },
      modelId.trim(),
      apiKey.trim().ifEmpty { null },
      false,
      image,
      thinking,
    )
  }
  // The effect restarts whenever a keyed value changes, so the parent gets the freshly built
  // draft; keying on test.first also reports status changes such as testing becoming ok.
  LaunchedEffect(kind, baseUrl, apiKey, modelId, image, thinking, test.first) {
    onChange(ModelFormState(draft, test.first == "ok"))
  }

  // The selected provider's catalog entry drives everything below step 1.
  val info = catalog?.value?.firstOrNull { it.kind == kind } // null => 未选服务商

  Section(t("model.step1"))
  // 服务商卡片网格（每行 2 个，最后一行单个占半格）。IntrinsicSize.Min + 每张卡 fillMaxHeight
  // 让一行内等高，避免参差不齐。
  val providers = catalog?.value ?: emptyList()
  // Five providers, for example, give rows of 2, 2 and 1.
  providers.chunked(2).forEach { row ->
    Row(
      Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(bottom = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
    ) {
      row.forEach { pi ->
        val selected = pi.kind == kind
        Column(
          Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(12.dp))
            .border(if (selected) 2.dp else 1.dp, if (selected) p.fg else p.line, RoundedCornerShape(12.dp))
            .clickable {
              // Picking a card overwrites the URL with the provider default and the model with its
              // first listed model, discarding anything typed earlier.
              kind = pi.kind; baseUrl = pi.defaultBaseUrl ?: ""; modelId = pi.models.firstOrNull()?.id ?: ""; resetTest()
            }
            .padding(horizontal = 12.dp, vertical = 10.dp).testTag("provider-${pi.kind.wire}"),
        ) {
          P(providerLabel(pi.kind, t), size = 15.sp, weight = FontWeight.SemiBold)
          // 优先用 model.note.native.<wire>，缺失时退回 model.note.<wire>。
          Muted(t("model.note.native.${pi.kind.wire}".takeIf(t::has) ?: "model.note.${pi.kind.wire}"), size = 12.sp)
        }
      }
      // Without the spacer, the single card would take the whole row width.
      if (row.size == 1) Spacer(Modifier.weight(1f)) // 奇数末项：半格空位保持对齐
    }
  }

  // Nothing past the provider grid is composed until a provider is chosen.
  if (info == null) return

  Section(if (info.needsKey) t("model.step2") else t("model.step2.url"))
  // 非自定义且需要 Key 的服务商不填地址；其余都显示地址输入。
  when {
    // These providers show no address field, so their baseUrl stays at the catalog default set
    // when the card was picked.
    !info.custom && info.needsKey -> Unit
    else -> Field(t("model.baseUrl")) {
      Input(
        baseUrl, { baseUrl = it; resetTest() },
        ph = if (info.custom) "https://example.com/v1" else (info.defaultBaseUrl ?: ""),
        type = KeyboardType.Uri, tag = "base-url",
      )
    }
  }
  if (info.needsKey) Field("API Key") {
    // When editing, the placeholder tells the user that an empty field keeps the stored key, which
    // matches sending null in the draft.
    Input(apiKey, { apiKey = it; resetTest() }, ph = if (existingId != null) t("model.keyKeep") else t("model.keyPlaceholder"), password = true, tag = "api-key")
  }

  Section(t("model.step3"))
  // Only custom providers let the user type a model id and set the image and thinking flags;
  // others choose from the catalog's model list.
  if (info.custom) {
    Field(t("model.modelId")) { Input(modelId, { modelId = it; resetTest() }, ph = "my-model", tag = "model-id") }
    Check(image, t("model.supportsImage")) { image = it; resetTest() }
    Check(thinking, t("model.supportsThinking")) { thinking = it; resetTest() }
  } else {
    info.models.forEach { mi ->
      Option(mi.id,
        "${if (mi.supportsImage) t("model.image") else t("model.noImage")} · " +
        if (mi.supportsThinking) t("model.thinking") else t("model.noThinking"),
        selected = modelId == mi.id, tag = "model-${mi.id}") { modelId = mi.id; resetTest() }
    }
  }

  Section(t("model.step4"))
  // The button is disabled while no provider is chosen or while a test is running.
  Btn(t("model.test"), Modifier.fillMaxWidth(), BtnKind.Ghost, enabled = draft != null && test.first != "testing", testTag = "test-connection") {
    // The draft is captured as it stood at the moment of the click. The result lands only while this
    // test is still the current one: an edit in the meantime has reset it, and it stays untested.
    draft ?: return@Btn
    // This exact Pair object is what the finished test compares against by identity.
    val started = "testing" to null
    test = started
    app.scope.launch {
      val result = try {
        val r = app.hub.call { models.test(draft) }
        // An error code that is not ok is mapped through testError, and a thrown exception is
        // turned into text by t.error.
        if (r.ok) "ok" to null else "fail" to testError(t, r.error)
      } catch (e: Exception) { "fail" to t.error(e) }
      // The comparison is by reference, so any resetTest or newer test that replaced test causes
      // this result to be dropped.
      if (test === started) test = result
    }
  }
  Column(Modifier.padding(top = 12.dp).testTag("test-result")) {
    // The idle state and any other value leave the result area empty.
    when (test.first) {
      "testing" -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Spinner(); Muted(t("model.testing"))
      }
      "ok" -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Ic.Check, 16.dp, p.ok); P(t("model.testOk"), size = 13.sp, color = p.ok)
      }
      // 连通性测试失败只占结果区，不阻断整个表单。
      "fail" -> ErrBox(t("model.testFail", "error" to (test.second ?: "")))
      else -> {}
    }
  }
}
