/*
 * Robolectric tests of MainActivity and BootReceiver. Each test writes Settings or MicBus,
 * launches the activity through its full create-start-resume setup, acts on views, and checks
 * Settings, toasts and the services and activities started through the shadows. MicBus is reset
 * before each test because it is shared.
 */
package ai.calratia.clodmic.ui

import ai.calratia.clodmic.R
import ai.calratia.clodmic.core.DispatchTarget
import ai.calratia.clodmic.core.MicBus
import ai.calratia.clodmic.core.Settings
import ai.calratia.clodmic.idleMain
import ai.calratia.clodmic.service.BootReceiver
import ai.calratia.clodmic.service.HebrewMicService
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings(app)

    @Before
    fun setUp() = MicBus.reset()

    /**
     * setup() runs through onResume, so the button labels set there are already present.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun MainActivity.type(id: Int, value: String) = findViewById<EditText>(id)!!.setText(value)

    @Test
    fun showsSavedSettingsAndLiveState() {
        settings.httpEndpoint = "http://127.0.0.1:8765/"
        settings.wakeWords = listOf("מחשב", "hey")
        settings.dispatchTarget = DispatchTarget.BOTH
        settings.wakeEnabled = false
        val a = launch()
        assertEquals("http://127.0.0.1:8765/", a.text(R.id.inEndpoint))
        assertEquals("מחשב, hey", a.text(R.id.inWake))
        // 2000 is the default silenceMs, since this test does not set it.
        assertEquals("2000", a.text(R.id.inSilence))
        assertEquals(R.id.rbBoth, a.findViewById<RadioGroup>(R.id.rgTarget)!!.checkedRadioButtonId)
        assertFalse(a.findViewById<CompoundButton>(R.id.swWake)!!.isChecked)
        assertEquals(a.getString(R.string.start_listening), a.text(R.id.btnToggle))

        // The collector runs on the main looper, so idling is needed before the views change.
        MicBus.update { it.copy(running = true, status = "מקליט…", lastSent = "שלום", rms = 4f) }
        idleMain()
        assertEquals("מקליט…", a.text(R.id.txtStatus))
        assertEquals(a.getString(R.string.last_sent_fmt, "שלום"), a.text(R.id.txtLastSent))
        assertEquals(a.getString(R.string.stop_listening), a.text(R.id.btnToggle))
        a.findViewById<Button>(R.id.btnToggle)!!.performClick()
        // Running is true on the bus, so the toggle stops the service with ACTION_STOP.
        assertEquals(HebrewMicService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun saveStoresEveryFieldAndKeepsSilenceWhenNotANumber() {
        val a = launch()
        // The spaces around the endpoint are trimmed by save(). The token " tok " still reads back
        // as "tok".
        a.type(R.id.inEndpoint, " http://127.0.0.1:9000/ ")
        a.type(R.id.inToken, " tok ")
        a.type(R.id.inWake, "alpha, beta")
        a.type(R.id.inSilence, "3500")
        a.type(R.id.inClaudePkg, "com.example.chat")
        a.findViewById<RadioGroup>(R.id.rgTarget)!!.check(R.id.rbHttp)
        a.findViewById<CompoundButton>(R.id.swBoot)!!.isChecked = true
        a.findViewById<Button>(R.id.btnSave)!!.performClick()
        assertEquals(a.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        assertEquals("http://127.0.0.1:9000/", settings.httpEndpoint)
        assertEquals("tok", settings.authToken)
        // "alpha, beta" is stored as two words without spaces.
        assertEquals(listOf("alpha", "beta"), settings.wakeWords)
        assertEquals(3500L, settings.silenceMs)
        assertEquals("com.example.chat", settings.claudePackage)
        assertEquals(DispatchTarget.HTTP, settings.dispatchTarget)
        assertTrue(settings.autoStartOnBoot)

        // "soon" is not a number, so the 3500 saved before is kept.
        a.type(R.id.inSilence, "soon")
        a.findViewById<Button>(R.id.btnSave)!!.performClick()
        assertEquals(3500L, settings.silenceMs)
    }

    @Test
    fun toggleStartsServiceOnlyWithTheMicrophone() {
        val a = launch()
        // No permission is granted yet, so the click asks for permissions and starts nothing.
        a.findViewById<Button>(R.id.btnToggle)!!.performClick()
        assertNull(shadowOf(app).nextStartedService)
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        // Answers the request with every permission denied, which gives the need_mic toast.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(a.getString(R.string.need_mic), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        // With both permissions granted, the click starts the service directly.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        a.findViewById<Button>(R.id.btnToggle)!!.performClick()
        assertEquals(HebrewMicService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun accessibilityAndBatteryButtonsOpenSystemSettingsAndShowState() {
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Set before launch, so onResume shows battery_on. The accessibility service is never
        // connected here, so that button shows a11y_off.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.packageName, true)
        val a = launch()
        assertEquals(a.getString(R.string.a11y_off), a.text(R.id.btnAccessibility))
        assertEquals(a.getString(R.string.battery_on), a.text(R.id.btnBattery))
        a.findViewById<Button>(R.id.btnAccessibility)!!.performClick()
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.findViewById<Button>(R.id.btnBattery)!!.performClick()
        val battery = shadowOf(a).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)
    }

    @Test
    fun bootStartsServiceOnlyWhenSet() {
        // autoStartOnBoot is false by default, so the first boot broadcast starts nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        settings.autoStartOnBoot = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(HebrewMicService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
