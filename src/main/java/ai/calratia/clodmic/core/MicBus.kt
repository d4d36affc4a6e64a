package ai.calratia.clodmic.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide mic UI state. Writers [update] it; readers collect the read-only [state].
 */
object MicBus {
    private val _state = MutableStateFlow(MicUiState())
    val state: StateFlow<MicUiState> = _state.asStateFlow()

    fun update(block: (MicUiState) -> MicUiState) {
        // Read-then-write with no lock: two concurrent updates can lose one result.
        _state.value = block(_state.value)
    }

    fun reset() {
        // Sets the default state, so phase is STOPPED and running false.
        _state.value = MicUiState()
    }
}
