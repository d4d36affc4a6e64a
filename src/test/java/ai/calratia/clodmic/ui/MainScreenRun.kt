/*
 * Launches the launcher activity named by the manifest under Robolectric with native graphics,
 * then renders its window to a bitmap and saves it as a PNG.
 */
package ai.calratia.clodmic.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): launches the manifest's launcher activity in Robolectric, draws
 * the screen with real pixels and saves it as target/main_screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenRun {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test when the package declares no launcher activity.
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // setup() runs create, start, resume and visible, so the decor view is laid out before its
        // size is read.
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        val root = activity.window.decorView
        // createBitmap throws if the view reports zero width or height.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // This path is relative to the test's working directory, and its parent directory must
        // already exist, because nothing here creates it.
        val file = File("target/main_screen.png").absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("main screen: $file")
    }
}
