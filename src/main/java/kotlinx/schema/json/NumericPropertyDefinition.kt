package kotlinx.schema.json

import kotlinx.schema.json.serializers.NumericEnumSerializer
import kotlinx.schema.json.serializers.PropertyDefinitionSerializer
import kotlinx.schema.json.serializers.StringOrListSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonIgnoreUnknownKeys
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Represents a numeric property in a JSON Schema.
 *
 * Supports both basic numeric types (number, integer) with validation
 * and complex schemas (oneOf, anyOf, allOf, not, if/then/else).
 *
 * @property type The schema types (e.g., ["number"], ["integer"], ["null", "number"]).
 * @property enum The allowed enumeration values (optional).
 * @property multipleOf Value must be multiple of this number.
 * @property minimum Minimum value (inclusive).
 * @property exclusiveMinimum Minimum value (exclusive).
 * @property maximum Maximum value (inclusive).
 * @property exclusiveMaximum Maximum value (exclusive).
 */
@Serializable
@JsonIgnoreUnknownKeys
data class NumericPropertyDefinition(
    // Basic fields
    @Serializable(StringOrListSerializer::class)
    override val type: List<String>,

    // Schema identification fields
    @SerialName("\$id") override val id: String? = null,
    @SerialName("\$anchor") override val anchor: String? = null,
    @SerialName("\$dynamicAnchor") override val dynamicAnchor: String? = null,
    @SerialName("\$ref") override val ref: String? = null,
    @SerialName("\$dynamicRef") override val dynamicRef: String? = null,
    @SerialName("\$comment") override val comment: String? = null,

    // Common fields
    override val title: String? = null,
    override val description: String? = null,
    override val nullable: Boolean? = null,
    override val default: JsonElement? = null,
    @SerialName("const") override val constValue: JsonElement? = null,
    @SerialName("\$defs") override val defs: Map<String, @Serializable(PropertyDefinitionSerializer::class) PropertyDefinition>? = null,

    // OpenAPI/Extended fields
    override val readOnly: Boolean? = null,
    override val writeOnly: Boolean? = null,
    override val deprecated: Boolean? = null,
    override val examples: List<JsonElement>? = null,

    // Composition keywords
    override val oneOf: List<@Serializable(PropertyDefinitionSerializer::class) PropertyDefinition>? = null,
    override val anyOf: List<@Serializable(PropertyDefinitionSerializer::class) PropertyDefinition>? = null,
    override val allOf: List<@Serializable(PropertyDefinitionSerializer::class) PropertyDefinition>? = null,
    @Serializable(PropertyDefinitionSerializer::class) override val not: PropertyDefinition? = null,
    @SerialName("if") @Serializable(PropertyDefinitionSerializer::class) override val ifSchema: PropertyDefinition? = null,
    @SerialName("then") @Serializable(PropertyDefinitionSerializer::class) override val thenSchema: PropertyDefinition? = null,
    @SerialName("else") @Serializable(PropertyDefinitionSerializer::class) override val elseSchema: PropertyDefinition? = null,

    // Value-specific fields
    @Serializable(NumericEnumSerializer::class) val enum: List<Double>? = null,

    // Numeric-specific keywords
    override val multipleOf: Double? = null,
    override val minimum: Double? = null,
    override val exclusiveMinimum: Double? = null,
    override val maximum: Double? = null,
    override val exclusiveMaximum: Double? = null
) : ValuePropertyDefinition<Double>, NumericConstraints {
    // Computed on each read from the raw JSON default, so it always reflects that element. A
    // number such as 5 becomes 5.0, and a quoted string holding a number, like "2.5", also parses,
    // because doubleOrNull reads the primitive's text content. JSON null and non-numeric text give
    // null rather than an error. An object or array default throws when read, since jsonPrimitive
    // accepts only primitives.
    override val typedDefault: Double? get() = default?.jsonPrimitive?.doubleOrNull
    // Same conversion as typedDefault, applied to the "const" keyword. A constant of 3 reads as
    // 3.0, and a non-numeric primitive reads as null. Callers comparing against typedConst should
    // treat null as "absent or not numeric", because the two cases are not told apart.
    override val typedConst: Double? get() = constValue?.jsonPrimitive?.doubleOrNull
}
