/*
 * Pairs a nullable ProviderDraft with a read-only tested flag.
 */
package app.obsalin.android.ui.pages

import app.obsalin.core.ProviderDraft

class ModelFormState(val draft: ProviderDraft?, val tested: Boolean)
