package ai.calratia.clodmic

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import java.io.File
import java.util.Collections
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Lets SpeechRecognizer.isRecognitionAvailable answer true, as on a phone with a recognizer. */
fun installRecognizer() {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val cn = ComponentName("test.asr", "test.asr.Recognizer")
    pm.addServiceIfNotPresent(cn)
    pm.addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
}

fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

fun heard(text: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, for work that other threads post back. */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        idleMain()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/** The receiver of stubs/, started as a user would: java stubs/PcReceiver.java PORT TOKEN. */
class Receiver(token: String) : AutoCloseable {
    private val proc = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/PcReceiver.java", "0", token,
    ).redirectErrorStream(true).start()
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String

    init {
        val out = proc.inputStream.bufferedReader()
        url = out.readLine().substringAfter("listening on ")
        Thread { out.forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
    }

    override fun close() {
        proc.destroy()
    }
}
