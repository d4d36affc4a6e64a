package ai.calratia.clodmic.core

/**
 * Where a dispatched utterance goes. The wake/silence state machine and the voice
 * capture are identical for every target — only the final delivery "sink" differs
 * (see [DispatchSink]). A mode can fan out to several at once.
 */
enum class DispatchTarget {
    /** Reason/execute via Claude. */
    CLAUDE,

    /** Send the utterance to an HTTP endpoint. */
    HTTP,

    /** Send to both Claude and the HTTP endpoint. */
    BOTH;

    /**
     * BOTH counts for both flags, so callers check these rather than comparing to CLAUDE or HTTP.
     */
    val usesClaude: Boolean get() = this == CLAUDE || this == BOTH
    val usesHttp: Boolean get() = this == HTTP || this == BOTH

    companion object {
        /** Looks up a target by name, falling back to [CLAUDE]. */
        fun from(name: String?): DispatchTarget =
            entries.find { it.name == name } ?: CLAUDE
    }
}
