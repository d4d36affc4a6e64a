package ai.calratia.clodmic.core

import android.util.Log

/**
 * The state machine. Owns the phase, the wake detector, the dispatch buffer and
 * the silence timer, and ties them to the (pluggable) [SpeechEngine] +
 * [DispatchSink].
 *
 * Lifecycle:
 *  - [begin] → LISTENING (watching for the wake word), or straight to CAPTURING
 *    when the wake word is disabled.
 *  - wake detected → CAPTURING. The remainder after the wake word is seeded into
 *    the buffer and a dispatch is pushed.
 *  - each interim/final → buffer is rebuilt and a dispatch pushed; the silence
 *    timer re-arms. When it fires → the buffer is sent to the sink and the
 *    session resets for the next thought.
 */
class DispatchController(
    private val settings: Settings,
    private val sink: DispatchSink,
    /** Telemetry hooks so the UI can reflect what’s happening. */
    private val onPhase: (MicPhase) -> Unit,
    private val onTranscript: (String) -> Unit,
    private val onDispatch: (String) -> Unit,
    private val onSent: (String) -> Unit,
    private val onFailed: (String) -> Unit = {},
) : SpeechEngine.Listener {

    companion object {
        private const val TAG = "ClodMic/Dispatch"
    }

    private val detector = WakeWordDetector(settings.wakeWords)

    private var phase = MicPhase.LISTENING

    /** Finalized text of the current capture window (no wake word). */
    private var committed = ""

    /** The in-progress partial segment. */
    private var livePartial = ""

    // The timer reads settings.silenceMs through a lambda, so a change to the setting applies
    // without rebuilding the controller.
    private val silence = SilenceTimer({ settings.silenceMs }, ::finalizeDispatch)

    /** Begin a fresh session. Honours the wake-word on/off setting. */
    fun begin() {
        // Wake words are reloaded on every session, so edited settings take effect at the next
        // begin.
        detector.setWakeWords(settings.wakeWords)
        phase = if (settings.wakeEnabled) MicPhase.LISTENING else MicPhase.CAPTURING
        committed = ""
        livePartial = ""
        onPhase(phase)
    }

    /** Cancel the silence timer. */
    fun end() {
        silence.cancel()
    }

    override fun onPartial(text: String) {
        onTranscript(text)
        when (phase) {
            MicPhase.LISTENING -> tryWake(text)
            MicPhase.CAPTURING -> {
                // Each partial replaces the previous one instead of appending, because a
                // recognizer's partials restate the whole in-progress segment.
                livePartial = stripLeadingWake(text)
                pushDispatch()
                silence.reset()
            }
            MicPhase.STOPPED -> Unit
        }
    }

    override fun onFinal(text: String) {
        onTranscript(text)
        when (phase) {
            MicPhase.LISTENING -> tryWake(text)
            MicPhase.CAPTURING -> {
                val seg = stripLeadingWake(text)
                // A final segment replaces the live partial it completes, so it is appended once
                // and the partial is dropped.
                if (seg.isNotBlank()) committed = join(committed, seg)
                livePartial = ""
                pushDispatch()
                silence.reset()
            }
            MicPhase.STOPPED -> Unit
        }
    }

    /** A wake word was seen in [text] → start capturing, seeding the remainder. */
    private fun tryWake(text: String) {
        val m = detector.detect(text)
        if (!m.matched) return
        phase = MicPhase.CAPTURING
        committed = ""
        // Words spoken after the wake word in the same phrase become the start of the buffer;
        // committed is cleared so earlier text never leaks in.
        livePartial = m.remainder
        onPhase(phase)
        pushDispatch()
        silence.reset()
        Log.i(TAG, "WAKE '${m.wake}' remainder='${m.remainder}'")
    }

    /** While CAPTURING, strip a leading wake word if the recognizer repeats it. */
    private fun stripLeadingWake(text: String): String {
        val m = detector.detect(text)
        if (!m.matched) return text
        // Only strip when the wake word led the utterance; mid-sentence mentions
        // are ordinary content.
        val raw = WakeWordDetector.normalize(text)
        val wake = WakeWordDetector.normalize(m.wake.orEmpty())
        // Compared on normalized text so that case or punctuation differences still count as a
        // leading wake word; a blank wake never strips.
        return if (wake.isNotEmpty() && raw.startsWith(wake)) m.remainder else text
    }

    /** The full buffer for the current capture window. */
    private fun buffer(): String = join(committed, livePartial)

    private fun pushDispatch() = onDispatch(buffer())

    /** Silence timer fired → ship the buffer to the sink. */
    private fun finalizeDispatch() {
        // The buffer is captured before the reset below clears committed and livePartial; the send
        // and its result callback use this copy.
        val payload = buffer()
        // Reset for the next utterance.
        phase = if (settings.wakeEnabled) MicPhase.LISTENING else MicPhase.CAPTURING
        committed = ""
        livePartial = ""
        onPhase(phase)
        // An empty dispatch clears the UI's live buffer even when nothing is sent.
        onDispatch("")

        // A window that ends blank (e.g. only the wake word was spoken) resets without calling the
        // sink.
        if (payload.isBlank()) {
            Log.i(TAG, "silence with empty buffer → back to listening")
            return
        }
        Log.i(TAG, "SEND => $payload")
        try {
            sink.send(
                text = payload,
                meta = mapOf("source" to "clodmic", "lang" to settings.language),
                onResult = { ok, detail ->
                    Log.i(TAG, "RESULT ok=$ok detail='$detail' payload='$payload'")
                    if (ok) onSent(if (detail.isBlank()) payload else "$payload  ($detail)")
                    else onFailed(detail.ifBlank { "שליחה נכשלה" })
                },
            )
        } catch (e: Throwable) {
            onFailed(e.message ?: "sink error")
        }
    }

    // Blank parts are skipped, so join("", "go") gives "go" with no stray space.
    private fun join(a: String, b: String): String =
        listOf(a, b).filter { it.isNotBlank() }.joinToString(" ").trim()
}
