/*
 * End-to-end tests of HebrewMicService under Robolectric with a real receiver process from
 * TestSupport, which requires the token "secret". setUp points Settings at it, resets MicBus and
 * sets the silence to 1500 ms. Tests feed recognizer callbacks, advance virtual time by silenceMs
 * so the silence ends a capture, then poll with waitFor until the reply from the background
 * delivery has reached MicBus. Assertions read MicBus, the receiver's output lines, broadcast
 * intents, the outbox file and the last notification.
 */
package ai.calratia.clodmic.service

import ai.calratia.clodmic.Receiver
import ai.calratia.clodmic.core.BroadcastSink
import ai.calratia.clodmic.core.DispatchTarget
import ai.calratia.clodmic.core.MicBus
import ai.calratia.clodmic.core.MicPhase
import ai.calratia.clodmic.core.MicUiState
import ai.calratia.clodmic.core.Settings
import ai.calratia.clodmic.heard
import ai.calratia.clodmic.idleMain
import ai.calratia.clodmic.installRecognizer
import ai.calratia.clodmic.recognizer
import ai.calratia.clodmic.waitFor
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class HebrewMicServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings(app)
    /**
     * One receiver process per test instance; tearDown closes it.
     */
    private val receiver = Receiver("secret")
    private lateinit var service: ServiceController<HebrewMicService>

    @Before
    fun setUp() {
        installRecognizer()
        // MicBus is shared across tests, so state left over from an earlier test would skew the
        // phase and text checks.
        MicBus.reset()
        settings.httpEndpoint = receiver.url
        settings.authToken = "secret"
        settings.silenceMs = 1500
    }

    @After
    fun tearDown() = receiver.close()

    private fun start() {
        // startCommand(0, 1) passes flags 0 and start id 1.
        service = Robolectric.buildService(HebrewMicService::class.java).create().startCommand(0, 1)
        idleMain()
    }

    /**
     * Advances virtual time by exactly the silence timeout, so the capture ends without real
     * waiting.
     */
    private fun quiet() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(settings.silenceMs))

    /** Says [text] after the wake word, then stays quiet until the service has an answer. */
    private fun say(text: String): String {
        // Clears both fields so waitFor sees only this utterance's outcome.
        MicBus.update { it.copy(status = "", lastSent = "") }
        recognizer().triggerOnResults(heard("קלוד $text"))
        quiet()
        // Waits for success (lastSent set) or a status starting with the prefix that every failure
        // message below shares.
        waitFor { MicBus.state.value.run { lastSent.isNotEmpty() || status.startsWith("שליחה") } }
        return MicBus.state.value.run { lastSent.ifEmpty { status } }
    }

    private fun notificationText(): String {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).allNotifications.last().extras.getString(Notification.EXTRA_TEXT).orEmpty()
    }

    @Test
    fun wakeWordStartsCaptureAndSilenceDispatches() {
        settings.dispatchTarget = DispatchTarget.HTTP
        start()
        assertEquals(MicPhase.LISTENING, MicBus.state.value.phase)
        recognizer().triggerOnPartialResults(heard("קלוד פתח"))
        // A partial result with the wake word already switches to capturing.
        assertEquals(MicPhase.CAPTURING, MicBus.state.value.phase)
        recognizer().triggerOnResults(heard("קלוד פתח את המייל"))
        // The dispatch text is the final result with the wake word removed.
        assertEquals("פתח את המייל", MicBus.state.value.dispatch)
        quiet()

        waitFor { MicBus.state.value.lastSent.isNotEmpty() }
        // The shown text is the message, two spaces, then the arrow and the target label.
        assertEquals("פתח את המייל  (→ המחשב)", MicBus.state.value.lastSent)
        waitFor { receiver.lines.any { it.endsWith(" פתח את המייל") } }
        // single() fails unless exactly one broadcast was sent, so the broadcast also goes out
        // with the HTTP target.
        val sent = shadowOf(app).broadcastIntents.single { it.action == BroadcastSink.ACTION_DISPATCH }
        assertEquals("פתח את המייל", sent.getStringExtra(BroadcastSink.EXTRA_TEXT))
        assertEquals("✓ פתח את המייל  (→ המחשב)", notificationText())
        assertEquals(MicPhase.LISTENING, MicBus.state.value.phase)
    }

    @Test
    fun bothTargetsFanOutAndFailWhenOneDeliveryFails() {
        settings.dispatchTarget = DispatchTarget.BOTH
        start()
        // BOTH fans out to both deliverers. The accessibility one fails because the service is not
        // connected, so the whole send fails, and the two details are joined with " | ".
        assertEquals("שליחה נכשלה: שירות הנגישות כבוי | → המחשב", say("שלום"))
        waitFor { receiver.lines.any { it.endsWith(" שלום") } }
        // Only one broadcast, though there are two deliverers.
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == BroadcastSink.ACTION_DISPATCH })
        assertEquals("✗ שירות הנגישות כבוי | → המחשב", notificationText())
    }

    @Test
    fun httpRefusalsShowTheirTextAndAreNotQueued() {
        settings.dispatchTarget = DispatchTarget.HTTP
        start()
        // Changed after start, so the token is read again for each send.
        settings.authToken = "wrong"
        assertEquals("שליחה נכשלה: טוקן שגוי/חסר במחשב", say("אחת"))
        // A blank endpoint is refused before any connection is tried.
        settings.httpEndpoint = " "
        assertEquals("שליחה נכשלה: אין כתובת PC מוגדרת", say("שתיים"))
        assertTrue(receiver.lines.none { it.startsWith("MSG") })
        // No outbox file: refusals are not queued.
        assertFalse(File(app.filesDir, "clodmic_outbox.jsonl").exists())
    }

    @Test
    fun unreachablePcQueuesAndNextSuccessDeliversOldestFirstOnce() {
        settings.dispatchTarget = DispatchTarget.HTTP
        start()
        // ServerSocket(0) only picks a free port and closes it, so nothing listens there and the
        // PC is unreachable.
        settings.httpEndpoint = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        assertEquals("שליחה נכשלה: PC לא מגיב — נשמר בתור (1)", say("ראשון"))
        assertEquals("שליחה נכשלה: PC לא מגיב — נשמר בתור (2)", say("שני"))
        settings.httpEndpoint = receiver.url
        // The receiver is back, so this send succeeds and the queue is then flushed.
        assertEquals("שלישי  (→ המחשב)", say("שלישי"))
        waitFor {
            File(app.filesDir, "clodmic_outbox.jsonl").readText().isEmpty() &&
                receiver.lines.count { it.startsWith("MSG") } == 3
        }
        // The new message arrives first, then the queued ones oldest first. The count of three
        // shows each was delivered once.
        assertEquals(listOf("שלישי", "ראשון", "שני"),
            receiver.lines.filter { it.startsWith("MSG") }.map { it.substringAfterLast(" ") })
    }

    @Test
    fun withWakeWordOffItCapturesAtOnce() {
        // With the wake word off, capture starts at once, and a partial result without the wake
        // word becomes the dispatch text.
        settings.wakeEnabled = false
        start()
        assertEquals(MicPhase.CAPTURING, MicBus.state.value.phase)
        recognizer().triggerOnPartialResults(heard("בלי מילת הפעלה"))
        assertEquals("בלי מילת הפעלה", MicBus.state.value.dispatch)
    }

    @Test
    fun stopIntentEndsServiceAndResetsBus() {
        start()
        val lock = ShadowPowerManager.getLatestWakeLock()
        // A second start command must leave the single running service as it was.
        service.startCommand(0, 2) // started twice
        assertTrue(MicBus.state.value.running)
        service.withIntent(Intent(app, HebrewMicService::class.java).setAction(HebrewMicService.ACTION_STOP))
            .startCommand(0, 3)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        idleMain()
        // After destroy, MicBus is back to its default state, the recognizer is destroyed and the
        // wake lock is released.
        assertEquals(MicUiState(), MicBus.state.value)
        assertTrue(recognizer().isDestroyed)
        assertFalse(MicBus.state.value.running)
        assertFalse(lock.isHeld)
    }
}
