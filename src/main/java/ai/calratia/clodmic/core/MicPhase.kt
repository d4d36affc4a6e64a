/*
 * Names the three phases the mic UI can report.
 */
package ai.calratia.clodmic.core

enum class MicPhase { STOPPED, LISTENING, CAPTURING }
