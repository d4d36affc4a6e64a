/*
 * Starts HebrewMicService only for ACTION_BOOT_COMPLETED and only when autoStartOnBoot is set. Any
 * other action is ignored.
 */
package ai.calratia.clodmic.service

import ai.calratia.clodmic.core.Settings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts listening after boot when [Settings.autoStartOnBoot] is set. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Reads a fresh Settings each time, so the value saved last from the main screen decides.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && Settings(context).autoStartOnBoot) {
            HebrewMicService.start(context)
        }
    }
}
