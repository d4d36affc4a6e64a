package ai.calratia.clodmic.core

/**
 * Fans a dispatch out to every [deliverers] sink and every [always] sink. The caller gets one
 * result once each deliverer has answered: ok when all are ok, with their details joined. With no
 * deliverer, the always-sinks answer instead.
 */
class CompositeSink(
    private val deliverers: List<DispatchSink>,
    private val always: List<DispatchSink>,
) : DispatchSink {

    override fun send(text: String, meta: Map<String, String>, onResult: (Boolean, String) -> Unit) {
        val answering = deliverers.ifEmpty { always }
        if (deliverers.isNotEmpty()) always.forEach { it.send(text, meta) }
        // Deliverers answer on the main thread or on the caller's, so the tally is locked.
        val results = arrayOfNulls<Pair<Boolean, String>>(answering.size)
        var left = answering.size
        answering.forEachIndexed { i, sink ->
            sink.send(text, meta) { ok, detail ->
                val done = synchronized(results) {
                    results[i] = ok to detail
                    --left == 0
                }
                if (done) {
                    val all = results.filterNotNull()
                    onResult(all.all { it.first }, all.map { it.second }.filter { it.isNotBlank() }.joinToString(" | "))
                }
            }
        }
    }
}
