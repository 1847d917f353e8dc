/*
 * Wraps another KoogHttpClient.Factory so that every client it creates also carries a fixed map of
 * extra headers, passing all other settings to the wrapped factory unchanged.
 */
package app.obsalin.core

import ai.koog.http.client.KoogHttpClient
import kotlinx.serialization.json.Json

internal class HeaderFactory(
    private val base: KoogHttpClient.Factory,
    private val extra: Map<String, String>,
) : KoogHttpClient.Factory {
    /**
     * Headers are merged as headers + extra, so when a key appears in both maps the value from
     * extra wins.
     */
    override fun create(
        clientName: String,
        baseUrl: String,
        headers: Map<String, String>,
        queryParameters: Map<String, String>,
        requestTimeoutMillis: Long,
        connectTimeoutMillis: Long,
        socketTimeoutMillis: Long,
        json: Json,
    ): KoogHttpClient = base.create(
        clientName,
        baseUrl,
        headers + extra,
        queryParameters,
        requestTimeoutMillis,
        connectTimeoutMillis,
        socketTimeoutMillis,
        json,
    )
}
