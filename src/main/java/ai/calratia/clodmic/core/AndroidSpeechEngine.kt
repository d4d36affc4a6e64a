/*
 * Runs speech recognition in a restart loop. start() posts to the main looper, creates one
 * SpeechRecognizer, optionally mutes the music stream and issues the first listen(). Every final
 * result, no-match or speech timeout, and every non-fatal error, schedules listen() again through
 * the single relisten Runnable. This continues until stop() cancels the pending restart, destroys
 * the recognizer and restores the stream. The RecognitionListener turns the recognizer's callbacks
 * into calls on the replaceable listener: readiness, level, first partial or final hypothesis, and
 * errors flagged fatal or not.
 */
package ai.calratia.clodmic.core

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * [SpeechEngine] on the phone's [SpeechRecognizer]. Listens continuously: each recognition that
 * ends is followed by a new one, so the wake word can come at any moment. Every recognizer call
 * runs on the main thread.
 */
class AndroidSpeechEngine(private val ctx: Context, private val settings: Settings) : SpeechEngine {

    /**
     * Starts as an empty object, so callbacks that arrive before a real listener is assigned fall
     * to the interface's default methods.
     */
    override var listener: SpeechEngine.Listener = object : SpeechEngine.Listener {}

    private val main = Handler(Looper.getMainLooper())
    private val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Null means stopped. start() returns early while it is set, so a second start never creates a
     * second recognizer.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Records whether this engine muted the stream, so stop() unmutes only what start() muted.
     */
    private var muted = false

    override fun start() {
        main.post {
            if (recognizer != null) return@post
            // No recognizer is created here, so recognizer stays null and a later start() tries
            // again.
            if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
                listener.onError("זיהוי דיבור לא זמין במכשיר", true)
                return@post
            }
            recognizer = SpeechRecognizer.createSpeechRecognizer(ctx).apply { setRecognitionListener(callbacks) }
            // The recognizer's start beep plays on the music stream; it stays muted while listening.
            if (settings.muteBeep) {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
                muted = true
            }
            listen()
        }
    }

    override fun stop() {
        main.post {
            // Cancels a queued restart before destroying; listen() would also bail out on the null
            // recognizer.
            main.removeCallbacks(relisten)
            recognizer?.destroy()
            recognizer = null
            if (muted) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
            muted = false
        }
    }

    /**
     * A single instance, so removeCallbacks can cancel exactly the restart that again() queued.
     */
    private val relisten = Runnable { listen() }

    private fun listen() {
        // Returns quietly when a restart fires after stop() has cleared the recognizer.
        val r = recognizer ?: return
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, settings.language)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, settings.preferOffline)
        r.startListening(intent)
    }

    /**
     * Removing before posting keeps at most one restart queued. A delay of 0 still posts, so the
     * restart runs after the current callback returns rather than inside it.
     */
    private fun again(delayMs: Long = 0) {
        main.removeCallbacks(relisten)
        main.postDelayed(relisten, delayMs)
    }

    /**
     * Takes only the top hypothesis. A null bundle, a missing list or an empty list all give null,
     * and the callers then forward nothing.
     */
    private fun first(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    private val callbacks = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = listener.onReady()
        override fun onRmsChanged(rmsdB: Float) = listener.onRms(rmsdB)
        override fun onPartialResults(partialResults: Bundle?) {
            first(partialResults)?.let { listener.onPartial(it) }
        }
        override fun onResults(results: Bundle?) {
            first(results)?.let { listener.onFinal(it) }
            // Restarts even when no text came back, so listening never ends on a final result.
            again()
        }
        override fun onError(error: Int) {
            when (error) {
                // These two are the normal outcome of silence. They restart without telling the
                // listener.
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> again()
                // Fatal and not restarted: the recognizer stays alive but idle until stop().
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    listener.onError("אין הרשאת מיקרופון", true)
                else -> {
                    listener.onError("שגיאת זיהוי דיבור ($error)", false)
                    // A short pause keeps a failing recognizer from spinning.
                    again(500)
                }
            }
        }
        override fun onBeginningOfSpeech() {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
