/*
 * Turns each dispatch into a broadcast with the text and a Bundle of metadata, and reports success
 * straight away, since sendBroadcast gives no delivery result.
 */
package ai.calratia.clodmic.core

import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Sends each dispatch as a broadcast ([ACTION_DISPATCH]) for other apps to pick up. */
class BroadcastSink(private val ctx: Context) : DispatchSink {

    override fun send(text: String, meta: Map<String, String>, onResult: (Boolean, String) -> Unit) {
        // Each metadata entry becomes a string extra under its own key.
        val extras = Bundle().apply { meta.forEach { (k, v) -> putString(k, v) } }
        ctx.sendBroadcast(Intent(ACTION_DISPATCH).putExtra(EXTRA_TEXT, text).putExtra(EXTRA_META, extras))
        // Always reports success, whether or not any app receives the broadcast.
        onResult(true, "broadcast")
    }

    companion object {
        const val ACTION_DISPATCH = "ai.calratia.clodmic.DISPATCH"
        const val EXTRA_TEXT = "text"
        const val EXTRA_META = "meta"
    }
}
