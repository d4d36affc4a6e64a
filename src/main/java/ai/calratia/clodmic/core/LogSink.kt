package ai.calratia.clodmic.core

import android.util.Log

/** Test sink: logs to logcat and reports success. */
class LogSink : DispatchSink {
    /**
     * Calls onResult on the caller's thread, unlike HttpSink, which posts to the main looper.
     */
    override fun send(text: String, meta: Map<String, String>, onResult: (Boolean, String) -> Unit) {
        Log.i("ClodMic/Dispatch", "DISPATCH => $text  meta=$meta")
        onResult(true, "log")
    }
}
