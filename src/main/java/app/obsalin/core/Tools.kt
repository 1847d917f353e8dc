package app.obsalin.core

import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType

// ---------- Koog ToolParameterType helpers ----------

internal val str = ToolParameterType.String
internal val int = ToolParameterType.Integer
/**
 * `num` is Float, so it admits fractional values; use `int` for whole numbers.
 */
internal val num = ToolParameterType.Float
internal val bool = ToolParameterType.Boolean

internal fun p(name: String, description: String, type: ToolParameterType): ToolParameterDescriptor =
  ToolParameterDescriptor(name, description, type)

/**
 * Values keep their argument order.
 */
internal fun enumOf(vararg values: String): ToolParameterType.Enum = ToolParameterType.Enum(arrayOf(*values))

/**
 * With the default, no property is required.
 */
internal fun obj(props: Array<ToolParameterDescriptor>, required: List<String> = emptyList()): ToolParameterType.Object =
  ToolParameterType.Object(props.toList(), required)

internal fun list(item: ToolParameterType): ToolParameterType.List = ToolParameterType.List(item)
