package ai.calratia.clodmic.core

import ai.calratia.clodmic.service.ClodAccessibilityService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Output target that types the given text into the Claude Android app and
 * sends it.
 *
 * Uses the running [ClodAccessibilityService] on the main thread, and if typing
 * fails, launches the target app and retries once.
 */
class TypeIntoClaudeSink(private val ctx: Context) : DispatchSink {
    private val main = Handler(Looper.getMainLooper())

    /**
     * onResult runs on the main thread, or on the caller's thread only when the service is
     * missing.
     */
    override fun send(text: String, meta: Map<String, String>, onResult: (Boolean, String) -> Unit) {
        // Read once, so the delayed retry reuses this instance even if the service disconnects
        // meanwhile.
        val svc = ClodAccessibilityService.instance
        if (svc == null) {
            Log.w(TAG, "accessibility service not enabled — cannot type into Claude")
            onResult(false, "שירות הנגישות כבוי")
            return
        }
        main.post {
            // A thrown exception counts as failure, the same as a false result.
            val ok = runCatching { svc.typeIntoClaudeAndSend(text) }.getOrDefault(false)
            if (ok) { onResult(true, "→ אפליקציית קלוד"); return@post }

            // Typing failed — launch Claude, give it a moment to settle,
            // then retry once.
            val launch = ctx.packageManager.getLaunchIntentForPackage(svc.targetPackage())
            if (launch == null) {
                onResult(false, "אפליקציית קלוד לא מותקנת"); return@post
            }
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A failed launch is ignored; the delayed retry then reports the failure.
            runCatching { ctx.startActivity(launch) }
            // One retry after 1500 ms; if Claude is still not in front, the result is false.
            main.postDelayed({
                val ok2 = runCatching { svc.typeIntoClaudeAndSend(text) }.getOrDefault(false)
                Log.i(TAG, "typeIntoClaudeAndSend retry ok=$ok2 len=${text.length}")
                onResult(ok2, if (ok2) "→ אפליקציית קלוד (נפתחה)" else "קלוד לא עלה לחזית")
            }, 1500)
        }
    }

    companion object { private const val TAG = "ClodMic/Claude" }
}
