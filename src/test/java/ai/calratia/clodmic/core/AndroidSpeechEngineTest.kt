/*
 * Robolectric tests of AndroidSpeechEngine through ShadowSpeechRecognizer. setUp makes a
 * recognizer available, saves a language, starts the engine and idles the main looper so the
 * posted start actually runs. Each test then fires recognizer callbacks and checks the log of
 * listener calls and the last intent given to startListening.
 */
package ai.calratia.clodmic.core

import ai.calratia.clodmic.heard
import ai.calratia.clodmic.idleMain
import ai.calratia.clodmic.installRecognizer
import ai.calratia.clodmic.recognizer
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidSpeechEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val heardLog = mutableListOf<String>()
    private lateinit var engine: AndroidSpeechEngine

    @Before
    fun setUp() {
        // Without it isRecognitionAvailable is false, and start() would only report a fatal error.
        installRecognizer()
        // Saved before the engine is built; listen() reads settings.language for each intent.
        Settings(app).language = "en-US"
        engine = AndroidSpeechEngine(app, Settings(app))
        engine.listener = object : SpeechEngine.Listener {
            override fun onPartial(text: String) { heardLog += "partial $text" }
            override fun onFinal(text: String) { heardLog += "final $text" }
            override fun onError(message: String, fatal: Boolean) { heardLog += "error fatal=$fatal" }
        }
        engine.start()
        // start() only posts, so nothing exists until the looper runs.
        idleMain()
    }

    @Test
    fun listensContinuouslyInTheSetLanguage() {
        val first = recognizer().lastRecognizerIntent
        assertEquals("en-US", first.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        recognizer().triggerOnPartialResults(heard("hello"))
        recognizer().triggerOnResults(heard("hello world"))
        // Runs the restart that onResults posted, which issues a new startListening.
        idleMain()
        assertEquals(listOf("partial hello", "final hello world"), heardLog)
        val second = recognizer().lastRecognizerIntent
        // A different intent object shows that listening was started again.
        assertNotSame(first, second)

        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idleMain()
        assertNotSame(second, recognizer().lastRecognizerIntent)
        // The no-match restarted listening but added nothing to the log.
        assertEquals(2, heardLog.size)
    }

    @Test
    fun missingPermissionIsFatalAndStopsListening() {
        val last = recognizer().lastRecognizerIntent
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        idleMain()
        assertEquals(listOf("error fatal=true"), heardLog)
        // The same intent object shows that no restart followed the permission error.
        assertSame(last, recognizer().lastRecognizerIntent)
    }
}
