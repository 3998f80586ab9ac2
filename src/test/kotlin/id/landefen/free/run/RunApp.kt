/*
 * Runs MainActivity against StubServer for a set time, then saves a picture of its window and
 * prints the texts that are shown. The main looper runs in 100 ms steps with 100 ms sleeps between
 * them, so network threads can reply while the screen updates.
 */
package id.landefen.free.run

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import id.landefen.free.MainActivity
import id.landefen.free.data.StubRunner
import id.landefen.free.data.startStandIn
import id.landefen.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/**
 * Starts the app the way it runs here: the stand-in server on 443 (the test hosts file points the app's host
 * here), then MainActivity under Robolectric as its host, kept running for `-Drun.seconds` (default 10); then
 * writes a PNG of its window to `-Drun.screenshot` and prints the texts on screen. Not part of the test
 * suite: run it by name (see README).
 */
@RunWith(StubRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {

    @Test
    fun run() {
        val seconds = System.getProperty("run.seconds", "10").toLong()
        val out = File(System.getProperty("run.screenshot", "target/screen.png")).absoluteFile
        val stub = startStandIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        // createBitmap rejects a width or height of 0, so a window that has not been laid out
        // still gives a 1×1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // mkdirs creates any missing folders, such as target for the default target/screen.png.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $out")
        println("Texts on screen:")
        texts(root).forEach { println("  $it") }
        stub.shutdown()
    }

    /**
     * Walks the views depth first. A view that is not shown is dropped along with all its
     * children, and blank texts are left out.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
