package ai.calratia.clodmic.core

/**
 * Abstraction over the speech recognizer.
 */
interface SpeechEngine {
    /** Recognizer callbacks; every method has an empty default. */
    interface Listener {
        /**
         * The empty defaults let a listener override only the callbacks it uses.
         */
        fun onReady() {}
        fun onRms(rms: Float) {}
        fun onPartial(text: String) {}
        /** A finalized recognition result. */
        fun onFinal(text: String) {}
        /** Recognizer failed; [fatal] marks errors after which listening can't continue. */
        fun onError(message: String, fatal: Boolean) {}
    }

    fun start()
    fun stop()

    var listener: Listener
}
