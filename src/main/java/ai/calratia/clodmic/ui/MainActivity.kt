/*
 * Shows the mic state and edits Settings. onCreate fills the inputs from Settings, wires the
 * buttons, then collects MicBus.state in a MainScope and renders each value. The scope is
 * cancelled in onDestroy. onResume relabels the accessibility and battery buttons, because the
 * user may have changed either in system settings. save() writes every input back to Settings.
 * toggle() stops the service when the bus says it is running; otherwise it asks for missing
 * permissions first and starts the service once the microphone is granted.
 */
package ai.calratia.clodmic.ui

import ai.calratia.clodmic.R
import ai.calratia.clodmic.core.DispatchTarget
import ai.calratia.clodmic.core.MicBus
import ai.calratia.clodmic.core.MicPhase
import ai.calratia.clodmic.core.MicUiState
import ai.calratia.clodmic.core.Settings
import ai.calratia.clodmic.service.ClodAccessibilityService
import ai.calratia.clodmic.service.HebrewMicService
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The main screen: live mic state from [MicBus], the start/stop toggle, and the settings. */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate before fill() reads it. Any earlier use would throw.
     */
    private lateinit var settings: Settings
    /**
     * MainScope runs on the main dispatcher, so render() updates views on the UI thread.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        settings = Settings(this)
        // Runs before the listeners are wired, so the inputs show the saved values.
        fill()
        view<Button>(R.id.btnToggle).setOnClickListener { toggle() }
        view<Button>(R.id.btnSave).setOnClickListener { save() }
        view<Button>(R.id.btnAccessibility).setOnClickListener {
            startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        view<Button>(R.id.btnBattery).setOnClickListener {
            startActivity(
                Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName"))
            )
        }
        // Collecting a state flow renders the current value at once and then every change, until
        // scope.cancel() in onDestroy.
        scope.launch { MicBus.state.collect { render(it) } }
    }

    /**
     * Re-read on each resume, since both settings are changed in system screens that this activity
     * opens.
     */
    override fun onResume() {
        super.onResume()
        view<Button>(R.id.btnAccessibility)
            .setText(if (ClodAccessibilityService.isEnabled) R.string.a11y_on else R.string.a11y_off)
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        view<Button>(R.id.btnBattery)
            .setText(if (pm.isIgnoringBatteryOptimizations(packageName)) R.string.battery_on else R.string.battery_off)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun fill() {
        edit(R.id.inEndpoint).setText(settings.httpEndpoint)
        edit(R.id.inToken).setText(settings.authToken)
        edit(R.id.inLanguage).setText(settings.language)
        // Wake words are shown comma-joined, for example ["a", "b"] becomes "a, b". save() splits
        // the text back on commas.
        edit(R.id.inWake).setText(settings.wakeWords.joinToString(", "))
        edit(R.id.inSilence).setText(settings.silenceMs.toString())
        edit(R.id.inClaudePkg).setText(settings.claudePackage)
        // The when covers every DispatchTarget, so adding a target will not compile until it gets
        // a radio button here.
        view<RadioGroup>(R.id.rgTarget).check(
            when (settings.dispatchTarget) {
                DispatchTarget.CLAUDE -> R.id.rbClaude
                DispatchTarget.HTTP -> R.id.rbHttp
                DispatchTarget.BOTH -> R.id.rbBoth
            }
        )
        view<CompoundButton>(R.id.swWake).isChecked = settings.wakeEnabled
        view<CompoundButton>(R.id.swBoot).isChecked = settings.autoStartOnBoot
    }

    private fun save() {
        // Only the endpoint and language are trimmed here; other normalising is left to Settings.
        settings.httpEndpoint = edit(R.id.inEndpoint).text.toString().trim()
        settings.authToken = edit(R.id.inToken).text.toString()
        settings.language = edit(R.id.inLanguage).text.toString().trim()
        // The pieces are passed on untrimmed. MainActivityTest expects "alpha, beta" to read back
        // as alpha and beta, so the trimming happens inside Settings.
        settings.wakeWords = edit(R.id.inWake).text.split(",")
        // A silence value that is not a number keeps the saved one.
        edit(R.id.inSilence).text.toString().trim().toLongOrNull()?.let { settings.silenceMs = it }
        settings.claudePackage = edit(R.id.inClaudePkg).text.toString()
        // No selection (-1) or any unknown id falls back to CLAUDE.
        settings.dispatchTarget = when (view<RadioGroup>(R.id.rgTarget).checkedRadioButtonId) {
            R.id.rbHttp -> DispatchTarget.HTTP
            R.id.rbBoth -> DispatchTarget.BOTH
            else -> DispatchTarget.CLAUDE
        }
        settings.wakeEnabled = view<CompoundButton>(R.id.swWake).isChecked
        settings.autoStartOnBoot = view<CompoundButton>(R.id.swBoot).isChecked
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
    }

    private fun toggle() {
        // Uses the running flag on MicBus, not a query to the service.
        if (MicBus.state.value.running) {
            HebrewMicService.stop(this)
            return
        }
        // Notification permission is requested only from API 33 (TIRAMISU) on. The filter keeps
        // only permissions not yet granted, so an empty list means start at once.
        val wanted = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // The answer arrives in onRequestPermissionsResult under REQ_PERMS.
        if (wanted.isEmpty()) HebrewMicService.start(this) else requestPermissions(wanted.toTypedArray(), REQ_PERMS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_PERMS) return
        // Only the microphone is needed to listen; notifications may stay refused.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            HebrewMicService.start(this)
        } else {
            Toast.makeText(this, R.string.need_mic, Toast.LENGTH_LONG).show()
        }
    }

    private fun render(s: MicUiState) {
        val capturing = s.phase == MicPhase.CAPTURING
        view<TextView>(R.id.txtStatus).apply {
            // A blank status shows the stopped text.
            text = s.status.ifBlank { getString(R.string.phase_stopped) }
            setBackgroundColor(getColor(if (capturing) R.color.capture_container else R.color.brand_container))
            setTextColor(getColor(if (capturing) R.color.capture else R.color.brand_dark))
        }
        view<TextView>(R.id.txtTranscript).text = s.transcript
        view<TextView>(R.id.txtDispatch).text = s.dispatch
        view<TextView>(R.id.txtLastSent).text =
            if (s.lastSent.isBlank()) "" else getString(R.string.last_sent_fmt, s.lastSent)
        // Scales the level by 10 and clamps it to the bar's 0..100. For example 4 gives 40, 12
        // gives 120 which becomes 100, and a negative value gives 0.
        view<ProgressBar>(R.id.barRms).progress = (s.rms * 10).toInt().coerceIn(0, 100)
        view<Button>(R.id.btnToggle).setText(if (s.running) R.string.stop_listening else R.string.start_listening)
    }

    private fun edit(id: Int): EditText = view(id)

    /**
     * The !! throws at once if the id is not in the inflated layout.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    companion object { private const val REQ_PERMS = 1 }
}
