/*
 * Delivers dictated text to a PC over HTTP POST and keeps undelivered messages in a file-backed
 * outbox. send() hands each message to a single background thread, which calls post() and reports
 * the outcome to the caller on the main thread. A transport failure queues the entry and arms one
 * 30-second timer that later runs drainOutbox() on the same thread, while a success drains the
 * queue immediately. Because send, the timer and drainOutbox reach the outbox only through that
 * one executor thread, outbox reads and writes in this class never overlap.
 */
package ai.calratia.clodmic.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Sink that POSTs the text as JSON to the endpoint configured in [Settings]. A message is
 * considered dispatched iff the response is 2xx and says `{"ok":true,...}`.
 *
 *  - every message carries a `msg_id` (UUID)
 *  - transport failure → on-disk outbox, drained oldest-first after the next successful post
 *    or on a 30s retry
 *  - HTTP 401 means the token is wrong/missing → Hebrew error, not queued
 */
class HttpSink(ctx: Context, private val settings: Settings) : DispatchSink {

    private val outbox = Outbox(File(ctx.filesDir, "clodmic_outbox.jsonl"))
    /**
     * One worker thread, so posts and outbox drains run strictly one at a time, in submission
     * order.
     */
    private val exec = Executors.newSingleThreadExecutor { r -> Thread(r, "clodmic-http") }
    /**
     * onResult callbacks are posted through this handler so callers always receive them on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * True while a delayed drain is pending, which keeps at most one retry timer armed.
     */
    private val retryScheduled = AtomicBoolean(false)

    companion object {
        private const val TAG = "ClodMic/Http"
        // Counts only non-retryable verdicts per entry; transport failures never raise attempts,
        // so an unreachable PC keeps entries queued indefinitely.
        private const val MAX_ATTEMPTS = 5
        private const val RETRY_MS = 30_000L
    }

    private data class PostResult(val ok: Boolean, val retryable: Boolean, val detail: String)

    override fun send(text: String, meta: Map<String, String>, onResult: (Boolean, String) -> Unit) {
        val url = settings.httpEndpoint
        if (url.isBlank()) {
            onResult(false, "אין כתובת PC מוגדרת")
            return
        }
        /**
         * Generated before any queuing, so a retried entry is re-sent with the same msg_id.
         */
        val msgId = UUID.randomUUID().toString()
        exec.execute {
            val r = post(url, msgId, text, meta)
            when {
                r.ok -> {
                    main.post { onResult(true, r.detail) }
                    // Runs on the worker thread after the callback is posted, so older queued
                    // entries go out after the new message.
                    drainOutbox()
                }
                // Only transport failures are queued; a 401 or any other PC refusal falls to the
                // else branch and is reported without being stored.
                r.retryable -> {
                    outbox.add(Outbox.Entry(msgId, text, meta))
                    val n = outbox.size()
                    main.post { onResult(false, "${r.detail} — נשמר בתור ($n)") } // enqueue-ack only
                    scheduleRetry()
                }
                else -> main.post { onResult(false, r.detail) }
            }
        }
    }

    private fun post(url: String, msgId: String, text: String, meta: Map<String, String>): PostResult {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 4_000
                readTimeout = 20_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val tok = settings.authToken
                if (tok.isNotBlank()) setRequestProperty("X-ClodMic-Token", tok)
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(json(text, msgId, meta)) }

            val code = conn.responseCode
            val body = try {
                // Non-2xx responses expose their body through errorStream, because inputStream
                // throws for them; any read failure yields an empty body.
                val s = if (code in 200..299) conn.inputStream else conn.errorStream
                s?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            } catch (t: Throwable) {
                ""
            }
            conn.disconnect()
            // An empty or non-JSON body gives null, which makes ok false; for example, a 200 with
            // an empty body is a non-retryable failure.
            val j = runCatching { JSONObject(body) }.getOrNull()
            val ok = code in 200..299 && j?.optBoolean("ok") == true
            Log.i(TAG, "POST $url -> $code ok=$ok msg_id=$msgId")
            if (ok) {
                val via = j?.optString("via").orEmpty()
                val submit = j?.optJSONObject("result")?.optString("submit").orEmpty()
                // Any submit value other than empty or "no-enter" appends " + Enter"; a missing
                // result object gives no suffix.
                val tail = if (submit.isNotEmpty() && submit != "no-enter") " + Enter" else ""
                PostResult(true, false, if (via == "pc-local-fallback") "→ המחשב (מסלול גיבוי)$tail" else "→ המחשב$tail")
            } else if (code == 401) {
                // The PC was reached but rejected the token — not retryable.
                PostResult(false, false, "טוקן שגוי/חסר במחשב")
            } else {
                // Reached for non-2xx codes other than 401 and for 2xx responses without ok:true,
                // such as a 500; none of these are retryable.
                val reason = j?.optJSONObject("result")?.optString("reason").orEmpty()
                val err = j?.optString("error").orEmpty()
                PostResult(false, false, reasonHe(reason, err, code))
            }
        } catch (e: Exception) {
            // Any transport failure is retryable; the entry keeps its msg_id.
            Log.w(TAG, "POST failed: ${e.message}")
            // conn is still null if URL parsing or openConnection threw, hence the ?. call.
            conn?.disconnect()
            PostResult(false, true, "PC לא מגיב")
        }
    }

    /** Hebrew text for the PC's structured refusal reasons. */
    private fun reasonHe(reason: String, err: String, code: Int): String = when (reason) {
        "target-unavailable" -> "חלון יעד לא נמצא במחשב"
        "locked-target-gone" -> "החלון הנעול במחשב נסגר"
        "route-word-only" -> "אין טקסט אחרי מילת הטריגר"
        else -> err.ifBlank { "שגיאת מחשב ($code)" }
    }

    private fun scheduleRetry() {
        if (!retryScheduled.compareAndSet(false, true)) return
        main.postDelayed({
            // Cleared before the drain is queued, so a failure inside that drain can arm the next
            // timer.
            retryScheduled.set(false)
            exec.execute { drainOutbox() }
        }, RETRY_MS)
    }

    /** Oldest-first; stops at the first RETRYABLE failure (the PC is still unreachable),
     *  bumps attempts on non-retryable verdicts, drops after MAX_ATTEMPTS. */
    private fun drainOutbox() {
        val url = settings.httpEndpoint
        // Re-read on every drain so a changed endpoint takes effect; a blank endpoint leaves the
        // queue untouched.
        if (url.isBlank()) return
        while (true) {
            // An empty outbox ends the drain.
            val e = outbox.peek() ?: return
            val r = post(url, e.msgId, e.text, e.meta)
            when {
                r.ok -> {
                    outbox.remove(e.msgId)
                    Log.i(TAG, "outbox flushed msg_id=${e.msgId} (${outbox.size()} left)")
                }
                r.retryable -> {
                    scheduleRetry()
                    return
                }
                else -> {
                    // Example: an entry at 4 attempts that is refused again reaches 5 and is
                    // removed, and the loop moves on to the next entry; an entry at 1 becomes 2,
                    // is stored, and draining pauses for 30s.
                    val attempts = e.attempts + 1
                    if (attempts >= MAX_ATTEMPTS) {
                        outbox.remove(e.msgId)
                        Log.w(TAG, "outbox DROP msg_id=${e.msgId} after $attempts verdicts: ${r.detail}")
                    } else {
                        outbox.update(e.copy(attempts = attempts))
                        scheduleRetry()
                        return
                    }
                }
            }
        }
    }

    private fun json(text: String, msgId: String, meta: Map<String, String>): String {
        val obj = JSONObject()
        obj.put("text", text)
        obj.put("msg_id", msgId)
        // Meta entries are added last, so a meta key named text or msg_id overrides that field.
        for ((k, v) in meta) obj.put(k, v)
        return obj.toString()
    }
}
