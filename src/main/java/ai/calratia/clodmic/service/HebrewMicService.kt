/*
 * Runs microphone capture as a foreground service, feeding speech-engine events into a
 * DispatchController whose callbacks update MicBus and the single ongoing notification. onCreate
 * builds the settings, the sink chain, the controller and then the engine. The controller must
 * exist first, because the engine's listener forwards straight to it. onStartCommand promotes the
 * service to foreground, takes the wake lock and starts the controller before the engine.
 * onDestroy undoes these steps in reverse. The wake lock's 12-hour timeout is re-armed every 6
 * hours from a main-looper Runnable until releaseLock cancels it.
 */
package ai.calratia.clodmic.service

import ai.calratia.clodmic.R
import ai.calratia.clodmic.core.AndroidSpeechEngine
import ai.calratia.clodmic.core.BroadcastSink
import ai.calratia.clodmic.core.CompositeSink
import ai.calratia.clodmic.core.DispatchController
import ai.calratia.clodmic.core.DispatchSink
import ai.calratia.clodmic.core.HttpSink
import ai.calratia.clodmic.core.LogSink
import ai.calratia.clodmic.core.MicBus
import ai.calratia.clodmic.core.MicPhase
import ai.calratia.clodmic.core.Settings
import ai.calratia.clodmic.core.SpeechEngine
import ai.calratia.clodmic.core.TypeIntoClaudeSink
import ai.calratia.clodmic.ui.MainActivity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * The always-listening loop as a foreground service (microphone type). It owns the speech engine,
 * the DispatchController state machine and the configured sink(s), and drives MicBus for the UI.
 *
 * A partial WakeLock (with a timeout that is periodically refreshed) keeps the capture running
 * while the service is up. The service is started as START_STICKY.
 */
class HebrewMicService : Service() {

    /**
     * Set in onCreate and read by onStartCommand and onDestroy, so neither may run before
     * onCreate.
     */
    private lateinit var settings: Settings
    private lateinit var engine: AndroidSpeechEngine
    private lateinit var controller: DispatchController

    /**
     * Stays null until acquireLock runs and is cleared again by releaseLock, so the refresher's
     * safe call does nothing once the lock is released.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private val lockHandler = Handler(Looper.getMainLooper())
    /**
     * Re-acquires with a timeout twice the refresh interval, so the lock never times out between
     * refreshes. It reschedules itself even if acquire throws.
     */
    private val lockRefresher = object : Runnable {
        override fun run() {
            try {
                wakeLock?.acquire(LOCK_TIMEOUT_MS)
            } catch (_: Throwable) {
            }
            lockHandler.postDelayed(this, LOCK_REFRESH_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        settings = Settings(this)
        // onPhase marks MicBus as running and redraws the notification with the phase label.
        // onSent and onFailed put a ✓ or ✗ line in the notification until the next phase change
        // replaces it.
        controller = DispatchController(
            settings = settings,
            sink = buildSink(),
            onPhase = { phase ->
                MicBus.update { it.copy(running = true, phase = phase, status = label(phase)) }
                refreshNotification(phase)
            },
            onTranscript = { text -> MicBus.update { it.copy(transcript = text) } },
            onDispatch = { text -> MicBus.update { it.copy(dispatch = text) } },
            onSent = { text ->
                MicBus.update { it.copy(lastSent = text) }
                notifyLine("✓ $text")
            },
            onFailed = { reason ->
                MicBus.update { it.copy(status = "שליחה נכשלה: $reason") }
                notifyLine("✗ $reason")
            },
        )
        // Recognition results go through the controller, while RMS levels go straight to MicBus. A
        // fatal error calls stopSelf, which leads to the onDestroy cleanup.
        engine = AndroidSpeechEngine(this, settings).apply {
            listener = object : SpeechEngine.Listener {
                override fun onReady() = controller.onReady()
                override fun onPartial(text: String) = controller.onPartial(text)
                override fun onFinal(text: String) = controller.onFinal(text)
                override fun onRms(rms: Float) = MicBus.update { it.copy(rms = rms) }
                override fun onError(message: String, fatal: Boolean) {
                    MicBus.update { it.copy(status = message) }
                    if (fatal) stopSelf()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop intent from stop() or the notification action ends the service.
        // START_NOT_STICKY keeps the system from restarting it.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // startForeground comes first because a service launched with startForegroundService must
        // promote itself promptly. The controller begins before the engine so it is ready for the
        // engine's first callbacks.
        startForegroundCompat(buildNotification(label(MicPhase.LISTENING)))
        acquireLock()
        controller.begin()
        engine.start()
        return START_STICKY
    }

    /**
     * The engine stops before the controller ends, so no late speech callback reaches an ended
     * controller. MicBus.reset then clears the state shown in the UI.
     */
    override fun onDestroy() {
        engine.stop()
        controller.end()
        releaseLock()
        MicBus.reset()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // --- sink assembly ---

    private fun buildSink(): DispatchSink {
        // The sink is built once in onCreate, so a changed dispatch target takes effect only when
        // the service is created again. The deliverers list can hold the Claude sink, the HTTP
        // sink, both or neither. Log and broadcast sinks are passed in every case.
        val target = settings.dispatchTarget
        val deliverers = buildList<DispatchSink> {
            if (target.usesClaude) add(TypeIntoClaudeSink(this@HebrewMicService))
            if (target.usesHttp) add(HttpSink(this@HebrewMicService, settings))
        }
        return CompositeSink(
            deliverers = deliverers,
            always = listOf(LogSink(), BroadcastSink(this)),
        )
    }

    // --- notification + foreground lifecycle ---

    private fun startForegroundCompat(n: Notification) {
        // On Q and above the microphone service type is declared explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun buildNotification(text: String): Notification {
        ensureChannel()
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, HebrewMicService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(open)
            .addAction(0, getString(R.string.stop), stop)
            .build()
    }

    /**
     * Posts under the same NOTIF_ID as the foreground notification, so it replaces that
     * notification instead of adding a second one.
     */
    private fun refreshNotification(p: MicPhase) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(label(p)))
    }

    /**
     * Uses the same ID, so the text stays until the next refreshNotification overwrites it.
     */
    private fun notifyLine(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    private fun ensureChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on the first call. Every later build reuses it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, "Clod Mic", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * Exhaustive over the three phases, so adding a MicPhase value forces a label here.
     */
    private fun label(p: MicPhase): String = when (p) {
        MicPhase.LISTENING -> getString(R.string.phase_listening)
        MicPhase.CAPTURING -> getString(R.string.phase_capturing)
        MicPhase.STOPPED -> getString(R.string.phase_stopped)
    }

    // --- wakelock ---

    @Suppress("WakelockTimeout")
    private fun acquireLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A repeated start command reuses the held lock, so no lock is left behind unreleased.
        wakeLock = (wakeLock ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ClodMic::mic")).apply {
            // Not reference counted, so the refresher's and a repeated start's acquire() calls
            // don't stack and one release() frees the lock.
            setReferenceCounted(false)
            acquire(LOCK_TIMEOUT_MS)
        }
        // Removing the pending run first keeps a repeated start command from scheduling a second
        // refresher.
        lockHandler.removeCallbacks(lockRefresher)
        lockHandler.postDelayed(lockRefresher, LOCK_REFRESH_MS)
    }

    private fun releaseLock() {
        // The refresher is cancelled before release so it cannot re-acquire the lock afterwards.
        // Exceptions from release are ignored.
        lockHandler.removeCallbacks(lockRefresher)
        try {
            wakeLock?.release()
        } catch (_: Throwable) {
        }
        wakeLock = null
    }

    companion object {
        private const val CHANNEL = "clodmic_mic"
        private const val NOTIF_ID = 4711
        const val ACTION_STOP = "ai.calratia.clodmic.STOP"

        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms (6 h), so the timeout is 43,200,000 ms (12 h).
         */
        private const val LOCK_REFRESH_MS = 6L * 60 * 60 * 1000
        private const val LOCK_TIMEOUT_MS = LOCK_REFRESH_MS * 2

        /**
         * Uses startForegroundService, which obliges onStartCommand to call startForeground.
         */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, HebrewMicService::class.java))
        }

        /**
         * Delivers ACTION_STOP through onStartCommand instead of calling stopService directly.
         */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, HebrewMicService::class.java).setAction(ACTION_STOP))
        }
    }
}
