package ai.calratia.clodmic.core

/**
 * Where a dispatched utterance goes for *reasoning*. The wake/silence state
 * machine is identical no matter what executes the dispatch — only this final
 * delivery seam differs.
 *
 * [onResult] reports (ok, detail) so the UI can show success or the error.
 * Default no-op so fire-and-forget callers stay simple.
 */
interface DispatchSink {
    /**
     * Deliver [text] for reasoning + execution. [meta] is a small grab-bag
     * (lang, source, …) forwarded to the backend.
     * [onResult] reports (ok, human-readable detail) once the call settles.
     */
    fun send(text: String, meta: Map<String, String> = emptyMap(), onResult: (Boolean, String) -> Unit = { _, _ -> })
}
