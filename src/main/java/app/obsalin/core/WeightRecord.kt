package app.obsalin.core

import kotlinx.serialization.Serializable

/** A single weight measurement. */
@Serializable
public data class WeightRecord(
    val id: String,
    /** Always stored in kilograms. */
    val weightKg: Double,
    /** When the measurement was taken. */
    val measuredAt: Long,
    /** When the record was created. */
    val createdAt: Long,
    val version: Long = 0L,
)
