/*
 * Tests TypeIntoClaudeSink against ClodAccessibilityService with a hand-built window. connect()
 * creates the service, runs its onServiceConnected, and installs a root holding an editable
 * composer with draft text and a clickable send button. Listeners on both nodes record each action
 * performed on them. dispatch() sends text and idles the looper; later() advances virtual time so
 * delayed steps run. The tests check the sink's result string and the recorded actions.
 */
package ai.calratia.clodmic.service

import ai.calratia.clodmic.core.Settings
import ai.calratia.clodmic.core.TypeIntoClaudeSink
import ai.calratia.clodmic.idleMain
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ClodAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Uses whatever package Settings holds by default, so these tests follow a change to that
     * default.
     */
    private val target = Settings(app).claudePackage
    private val actions = mutableListOf<String>()
    /**
     * Nullable because reportsWhenTheServiceIsOff never connects, and tearDown destroys only a
     * created service.
     */
    private var service: ServiceController<ClodAccessibilityService>? = null
    private var result = ""

    @After
    fun tearDown() {
        service?.destroy()
    }

    /** Connects the service as Android does, with a window of [pkg] in front. */
    private fun connect(pkg: String, imeEnterWorks: Boolean) {
        service = Robolectric.buildService(ClodAccessibilityService::class.java).create()
        val svc = service!!.get()
        // Called by reflection because the test cannot call it directly. getDeclaredMethod finds
        // it only if ClodAccessibilityService declares it itself.
        ClodAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        val root = AccessibilityNodeInfo.obtain().apply { packageName = pkg; isVisibleToUser = true }
        val composer = AccessibilityNodeInfo.obtain().apply {
            packageName = pkg; isEditable = true; isVisibleToUser = true; isEnabled = true; text = "טיוטה"
        }
        // Logs set-text with its argument, IME enter as "enter" and any other action id. Returning
        // false for IME enter when imeEnterWorks is off makes enter fail, which leads to the click
        // on the send button expected below.
        shadowOf(composer).setOnPerformActionListener { action, args ->
            actions += if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                "set " + args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            } else if (action == AccessibilityAction.ACTION_IME_ENTER.id) "enter" else "composer $action"
            action != AccessibilityAction.ACTION_IME_ENTER.id || imeEnterWorks
        }
        val send = AccessibilityNodeInfo.obtain().apply {
            packageName = pkg; isClickable = true; isVisibleToUser = true; isEnabled = true
            className = "android.widget.ImageButton"; contentDescription = "Send"
            setBoundsInScreen(Rect(900, 2200, 1080, 2400))
        }
        shadowOf(send).setOnPerformActionListener { action, _ -> actions += "click $action"; true }
        shadowOf(root).addChild(composer)
        shadowOf(root).addChild(send)
        // Sealed after the children are added, as nodes that come from the system are.
        root.setSealed(true)
        shadowOf(svc).setRootInActiveWindow(root)
    }

    private fun dispatch(text: String) {
        // Stores the callback as "ok detail", for example "true …" or "false …".
        TypeIntoClaudeSink(app).send(text) { ok, detail -> result = "$ok $detail" }
        idleMain()
    }

    /**
     * Moves the main looper's virtual clock forward, which runs tasks posted with delays.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun typesAfterTheDraftAndPressesSend() {
        connect(target, imeEnterWorks = true)
        dispatch("שלום")
        later(250)
        assertEquals("true → אפליקציית קלוד", result)
        // The composer gets the draft, a space, then the new text, followed by one enter.
        assertEquals(listOf("set טיוטה שלום", "enter"), actions)

        actions.clear()
        connect(target, imeEnterWorks = false)
        dispatch("שוב")
        later(250)
        // Enter failed this time, so the send button is clicked as well.
        assertEquals(listOf("set טיוטה שוב", "enter", "click ${AccessibilityNodeInfo.ACTION_CLICK}"), actions)
    }

    @Test
    fun anotherAppInFrontGetsNothingAndTheTargetIsLaunched() {
        // Registers a launcher activity for the target package so the sink's launch intent
        // resolves.
        val launcher = ComponentName(target, "$target.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        connect("com.example.other", imeEnterWorks = true)
        dispatch("סוד")
        // With another app in front, the sink launches the target package instead of typing.
        assertEquals(target, shadowOf(app).nextStartedActivity.component!!.packageName)
        later(1500)
        assertEquals("false קלוד לא עלה לחזית", result)
        // Nothing was typed into the other app's window.
        assertEquals(emptyList<String>(), actions)
    }

    @Test
    fun reportsWhenTheServiceIsOff() {
        // With no connect(), the sink reports at once, without waiting.
        dispatch("שלום")
        assertEquals("false שירות הנגישות כבוי", result)
    }
}
