package app.obsalin.core

import kotlinx.serialization.KSerializer

/**
 * One named operation: serializable [args], a serializable [result], and the
 * operation itself at runtime.
 */
class Op<A, R>(
    val name: String,
    val args: KSerializer<A>,
    val result: KSerializer<R>,
    val run: suspend (FitnessCore, A) -> R,
)
