/*
 * Main-thread idle watchdog: every reset cancels the pending expiry and reschedules it, so
 * onExpire fires only after a full timeout without reset.
 */
package ai.calratia.clodmic.core

import android.os.Handler
import android.os.Looper

/** Idle watchdog: calls [onExpire] after [timeoutMs()] with no [reset]. */
class SilenceTimer(
    private val timeoutMs: () -> Long,
    private val onExpire: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val task = Runnable { onExpire() }

    fun reset() {
        handler.removeCallbacks(task)
        // The timeout is read anew on each reset, so a changed value applies from the next reset.
        handler.postDelayed(task, timeoutMs())
    }

    fun cancel() = handler.removeCallbacks(task)
}
