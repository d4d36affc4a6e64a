/*
 * Holds one immutable mic UI snapshot that MicBus publishes; defaults describe an idle, stopped
 * mic.
 */
package ai.calratia.clodmic.core

data class MicUiState(
    val running: Boolean = false,
    val phase: MicPhase = MicPhase.STOPPED,
    val transcript: String = "",
    val dispatch: String = "",
    val lastSent: String = "",
    val rms: Float = 0f, // mic energy level
    val status: String = "",
)
