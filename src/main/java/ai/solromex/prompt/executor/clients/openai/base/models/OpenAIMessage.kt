package ai.solromex.prompt.executor.clients.openai.base.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The JSON "role" field picks the subclass by its SerialName, so renaming a SerialName changes the
 * wire format.
 */
@Serializable
@JsonClassDiscriminator("role")
public sealed interface OpenAIMessage {
    /**
     * Only Assistant allows null content, so it can be left out of the JSON; every other role
     * requires it.
     */
    public val content: Content?

    @Serializable
    @SerialName("system")
    public class System(
        @Serializable(with = ContentSerializer::class)
        override val content: Content,
        public val name: String? = null
    ) : OpenAIMessage

    @Serializable
    @SerialName("user")
    public class User(
        @Serializable(with = ContentSerializer::class)
        override val content: Content,
        public val name: String? = null
    ) : OpenAIMessage

    @Serializable
    @SerialName("assistant")
    public class Assistant(
        @Serializable(with = ContentSerializer::class)
        override val content: Content? = null,
        public val reasoningContent: String? = null,
        public val audio: OpenAIAudio? = null,
        public val name: String? = null,
        public val refusal: String? = null,
        public val toolCalls: List<OpenAIToolCall>? = null,
        public val annotations: List<OpenAIWebUrlCitation>? = null

    ) : OpenAIMessage

    /**
     * Unlike the other roles, Tool has no name and requires toolCallId.
     */
    @Serializable
    @SerialName("tool")
    public class Tool(
        @Serializable(with = ContentSerializer::class)
        override val content: Content,
        public val toolCallId: String
    ) : OpenAIMessage

    @Serializable
    @SerialName("developer")
    public class Developer(
        @Serializable(with = ContentSerializer::class)
        override val content: Content,
        public val name: String? = null
    ) : OpenAIMessage
}
