package ai.calratia.clodmic.service

import ai.calratia.clodmic.core.Settings
import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The injection layer. Drives the configured target app (default: Claude — set via
 * settings) by finding its composer, appending the dictated text, and pressing send.
 *
 * Safety: every action first verifies the FOREGROUND package equals the
 * configured target, so dictation can never leak into another app.
 */
class ClodAccessibilityService : AccessibilityService() {

    /**
     * Assigned in onServiceConnected. Reaching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var settings: Settings
    private val main = Handler(Looper.getMainLooper())

    override fun onServiceConnected() {
        super.onServiceConnected()
        settings = Settings(this)
        instance = this
        Log.i(TAG, "accessibility connected; target=${settings.claudePackage}")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Not used — the service is driven on demand.
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Clear the shared reference only when it still points to this object, so a newer
        // connected instance is not wiped out.
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onInterrupt() {}

    /** Currently configured target package. */
    fun targetPackage(): String = settings.claudePackage

    /**
     * Type [text] into the target app's composer and press send.
     * Returns true if the action was dispatched (foreground check passed, a
     * composer was found and its text was set). The actual send happens a beat
     * later so the UI can settle after setting the text.
     */
    fun typeIntoClaudeAndSend(text: String): Boolean {
        // Blank text returns false before any window or node is touched.
        if (text.isBlank()) return false
        val target = settings.claudePackage
        val root = rootInActiveWindow ?: run {
            Log.w(TAG, "no active window")
            return false
        }
        // SAFETY: never type anywhere except the configured target app.
        if (root.packageName?.toString() != target) {
            Log.w(TAG, "foreground='${root.packageName}' != target='$target' — refusing to type")
            root.recycle()
            return false
        }

        val composer = findComposer(root)
        if (composer == null) {
            Log.w(TAG, "no editable composer found in Claude")
            root.recycle()
            return false
        }

        val ok = setText(composer, text)
        composer.recycle()
        root.recycle()
        if (!ok) return false

        // Let the UI process the text change before pressing send.
        main.postDelayed({ pressSend(target) }, 250L)
        return true
    }

    /** Press send: prefer IME_ENTER on the (re-found) composer, else a send control. */
    private fun pressSend(target: String) {
        val root = rootInActiveWindow ?: return
        // Re-check the foreground package, because the user may have switched apps during the 250
        // ms delay and this must not press anything outside the target.
        if (root.packageName?.toString() != target) { root.recycle(); return }

        // 1) Send via IME Enter on the composer (API 30+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val composer = findComposer(root)
            if (composer != null) {
                // If IME Enter is rejected, fall through to the send-control search.
                val sent = composer.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
                composer.recycle()
                if (sent) { root.recycle(); return }
            }
        }

        // 2) Fallback: explicit send control.
        val btn = findSendButton(root)
        if (btn != null) {
            val clickTarget = clickable(btn)
            if (clickTarget != null) {
                clickTarget.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                // clickable() may return btn itself. The identity check stops the same node from
                // being recycled twice here and at btn.recycle().
                if (clickTarget !== btn) clickTarget.recycle()
            }
            btn.recycle()
        } else {
            Log.w(TAG, "no send control found — text typed but not submitted")
        }
        root.recycle()
    }

    /** DFS for the first visible editable node — the app composer. */
    private fun findComposer(node: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        if (node == null) return null
        if (node.isEditable && node.isVisibleToUser) {
            // Returns a copy that the caller must recycle. Nodes visited during the walk are
            // recycled by their parents' loop.
            return AccessibilityNodeInfo.obtain(node)
        }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            val found = findComposer(child)
            // Recycle each child once its subtree is searched, whether or not a match was found
            // beneath it.
            if (child !== node) child.recycle()
            if (found != null) return found
        }
        return null
    }

    /** Look for the send control: by label, then by resource id, then by position. */
    private fun findSendButton(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val screenH = resources.displayMetrics.heightPixels
        val screenW = resources.displayMetrics.widthPixels

        // Pass 1: labeled send button, low on screen.
        val rect = Rect()
        for (keyword in SEND_KEYWORDS) {
            val found = root.findAccessibilityNodeInfosByText(keyword) ?: continue
            var chosen: AccessibilityNodeInfo? = null
            for (n in found) {
                // Keep only the first qualifying node for this keyword and recycle the rest, so
                // every returned node is either handed back or recycled.
                if (chosen != null) { n.recycle(); continue }
                val desc = n.contentDescription?.toString()?.lowercase() ?: ""
                val cls = n.className?.toString() ?: ""
                n.getBoundsInScreen(rect)
                // The bottom fifth of the screen only. With a height of 2400, top must be at least
                // 1920.
                val lowOnScreen = rect.top >= (screenH * 0.8)
                val buttonish = BUTTON_CLASSES.any { cls.endsWith(it) }
                val labeled = desc.contains(keyword.lowercase()) && buttonish && lowOnScreen
                if (labeled && (n.isClickable || clickable(n)?.also { if (it !== n) it.recycle() } != null)) {
                    chosen = n
                } else {
                    n.recycle()
                }
            }
            if (chosen != null) return chosen
        }

        // Pass 2: resource id hints; lookup failures count as no hits.
        val byIdHits = listOf("send", "send_button", "btn_send", "composer_send").flatMap { id ->
            runCatching {
                // A lookup that throws yields no hits for that id, and the next id is tried.
                root.findAccessibilityNodeInfosByViewId("${root.packageName}:id/$id") ?: emptyList()
            }.getOrDefault(emptyList())
        }
        var byId: AccessibilityNodeInfo? = null
        for (n in byIdHits) {
            // The first clickable hit is kept and every other hit is recycled.
            if (byId == null && n.isClickable) { byId = n; continue }
            n.recycle()
        }
        if (byId != null) return byId

        // Pass 3 (geometry): pick the clickable node in the bottom quarter nearest the
        // bottom end corner (right in LTR, left in RTL), strongly biased to anything whose
        // content-description hints at sending.
        val rtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val candidates = mutableListOf<AccessibilityNodeInfo>()
        collectClickable(root, candidates)
        var best: AccessibilityNodeInfo? = null
        var bestScore = Int.MIN_VALUE
        for (c in candidates) {
            c.getBoundsInScreen(rect)
            // Keep only the bottom quarter. With a height of 2400, that means top must be at least
            // 1800.
            if (rect.top < screenH * 0.75) continue
            val sideScore = if (rtl) (screenW - rect.left) else rect.right
            // Favors the lowest, most end-side node. For example, top 2000 with right 1080 in LTR
            // scores 3080.
            val score = rect.top + sideScore
            val desc = c.contentDescription?.toString()?.lowercase() ?: ""
            val hintsSend = LOOKS_LIKE_SEND.any { desc.contains(it) }
            // The 100_000 bonus outweighs any top-plus-side sum on ordinary screens, so a node
            // whose description hints at sending wins over any unhinted node, however far down or
            // to the side it sits.
            val adjusted = if (hintsSend) 100_000 + score else score
            if (adjusted > bestScore) { bestScore = adjusted; best = c }
        }
        // Only the winner is handed to the caller. Every other copy is recycled here.
        candidates.forEach { if (it !== best) it.recycle() }
        return best
    }

    /** Collect clickable, visible, enabled nodes under [node] (copies, caller recycles). */
    private fun collectClickable(node: AccessibilityNodeInfo?, out: MutableList<AccessibilityNodeInfo>) {
        if (node == null) return
        if (node.isClickable && node.isVisibleToUser && node.isEnabled) {
            out.add(AccessibilityNodeInfo.obtain(node))
        }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            collectClickable(child, out)
            child.recycle()
        }
    }

    /**
     * Set the composer text, preserving any existing draft by appending after a
     * space. Falls back to focus + retry if SET_TEXT fails.
     */
    private fun setText(composer: AccessibilityNodeInfo, text: String): Boolean {
        val existing = composer.text?.toString().orEmpty()
        // While hint text is shown, the field's text is the placeholder rather than a draft, so it
        // is replaced instead of appended to.
        val newText = if (existing.isBlank() || composer.isShowingHintText) text else "$existing $text"

        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, newText)
        }
        if (composer.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) return true

        // Fallback: focus the field, then try SET_TEXT again.
        composer.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        // The same args are reused, so the retry sets the same combined text.
        return composer.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    /** Walk up to the nearest clickable ancestor (buttons are often icon-in-container). */
    private fun clickable(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        var cur: AccessibilityNodeInfo? = node
        var depth = 0
        // The node itself plus up to five ancestors.
        while (cur != null && depth < 6) {
            // May return the caller's own node, so callers compare by identity before recycling
            // the result.
            if (cur.isClickable && cur.isEnabled) return cur
            val parent = cur.parent
            if (cur !== node) cur.recycle()
            cur = parent
            depth++
        }
        // If the loop ends on the depth limit, cur holds the next unvisited ancestor, which is
        // recycled here. It is never the caller's node.
        cur?.let { if (it !== node) it.recycle() }
        return null
    }

    companion object {
        private const val TAG = "ClodMic/A11y"

        private val SEND_KEYWORDS = listOf("send", "שלח", "שליחה")
        // content-description substrings that identify a send control (vs. mic/voice).
        private val LOOKS_LIKE_SEND = listOf("send", "שלח", "שליחה", "submit", "arrow")
        private val BUTTON_CLASSES = listOf("Button", "ImageButton", "ImageView")

        /** Live connected instance, or null if the service is not connected. */
        @Volatile
        var instance: ClodAccessibilityService? = null
            private set

        /** True while the service is connected. */
        val isEnabled: Boolean get() = instance != null
    }
}
