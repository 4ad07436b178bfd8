package com.app.webview

import com.app.webview.ui.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a device's launcher does, with Robolectric as its host, and prints what it
 * shows. Its name keeps it out of the test run: start it with `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Loaded: " + shadowOf(activity.webView).lastLoadedUrl)
        println("Toolbar: " + activity.toolbar.title)
        for (view in listOf(activity.toolbar, activity.loadingPb, activity.refresh, activity.webView, activity.container)) {
            println(activity.resources.getResourceEntryName(view.id) + if (view.isShown) " visible" else " hidden")
        }
    }
}
