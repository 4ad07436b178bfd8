/*
 * Robolectric tests that drive MainActivity through the shadow of its WebView. Each test calls the
 * WebView's client, chrome client or download listener the way a page would. It then reads the
 * intents the activity started for a result and feeds answers back through the activity's shadow.
 * JUnit builds a new instance for each test, so every test starts from a fresh, fully set-up
 * activity. LegacyStorageRequest replaces the public-folder destination on download requests so a
 * path under external storage can be checked. answerStorage consumes the next started intent, so
 * it must follow exactly the step that asked for storage permission.
 */
package com.app.webview.ui

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.android.synthetic.main.activity_main.*
import lib.folderpicker.FolderPicker
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The host as a device with legacy external storage: a public folder may be any folder under it. */
@Implements(DownloadManager.Request::class)
class LegacyStorageRequest : ShadowDownloadManager.ShadowRequest() {
    /**
     * The Request being shadowed, returned so that calls can be chained as on the real method.
     */
    @RealObject
    private lateinit var request: DownloadManager.Request

    @Implementation
    override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
        // The destination is the external storage folder joined with dirType, then subPath. For
        // example, "Download/Docs" and "report.pdf" give <external>/Download/Docs/report.pdf,
        // which downloadsIntoThePickedFolder checks.
        setDestinationFromBase(File(Environment.getExternalStorageDirectory(), dirType), subPath)
        return request
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LegacyStorageRequest::class])
class MainActivityTest {
    /**
     * setup() creates, starts, resumes and shows the activity. This is a var because
     * keepsThePageWhenRecreated swaps in a recreated activity.
     */
    private var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * The getters re-read controller on each use, so after recreation they point at the new
     * activity and its WebView.
     */
    private val activity get() = controller.get()
    private val web get() = shadowOf(activity.webView)

    /**
     * Asserts that the next started intent is a permission request for write storage alone, then
     * answers it with result.
     */
    private fun answerStorage(result: Int = PackageManager.PERMISSION_GRANTED) {
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.action)
        val perms = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), perms)
        // Only a grant is recorded on the application, so the app-level permission state matches
        // the result that is delivered.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(*perms!!)
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }

    // The swipe's own animation ends only when drawn, which the host does not do: the pull reaches
    // the listener that the layout holds.
    private fun pull() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(activity.refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun opensThePortal() {
        assertEquals("https://portal.example/", web.lastLoadedUrl)
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.saveFormData)
        assertEquals("WebView", activity.toolbar.title)
        // Masks the keep-screen-on bit; a nonzero value means the flag is set.
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun loadingBarShowsWhileThePageLoads() {
        // Refreshing is set first so that the final check shows onPageFinished clears it.
        activity.refresh.isRefreshing = true
        web.webViewClient.onPageStarted(activity.webView, "https://portal.example/", null)
        assertEquals(View.VISIBLE, activity.loadingPb.visibility)
        web.webViewClient.onPageFinished(activity.webView, "https://portal.example/")
        assertEquals(View.GONE, activity.loadingPb.visibility)
        assertFalse(activity.refresh.isRefreshing)
    }

    @Test
    fun pullToRefreshReloads() {
        pull()
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun backWalksTheHistoryThenLeaves() {
        // With two entries the WebView can go back once. The first back calls goBack; the second
        // finds nothing to go back to and finishes the activity, leaving the count at 1.
        web.pushEntryToHistory("https://portal.example/")
        web.pushEntryToHistory("https://portal.example/news")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadsIntoThePickedFolder() {
        val url = "https://portal.example/files/report.pdf"
        // User agent, content disposition and length are empty or zero; only the URL and mimetype
        // carry data.
        web.downloadListener.onDownloadStart(url, "", "", "application/pdf", 0)
        answerStorage()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(FolderPicker::class.java.name, picker.component!!.className)

        // The picker's answer arrives in the "data" extra. Title and description both become the
        // last segment of the URL.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("data", "/storage/emulated/0/Download/Docs"))
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals(listOf("report.pdf", "report.pdf"), listOf(request.title, request.description))
        assertEquals(File(Environment.getExternalStorageDirectory(), "Download/Docs/report.pdf").path, request.destination.path)
        assertEquals(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI, request.allowedNetworkTypes)
        assertFalse(request.allowedOverRoaming)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("Downloading in progress", ShadowToast.getTextOfLatestToast())

        // A RESULT_OK with no data only shows a toast, so the request count stays at 1.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null)
        assertEquals("No Folder Selected", ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun uploadsThePickedImageAndAnswersADenialOrCancelWithNull() {
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        web.webChromeClient.onShowFileChooser(activity.webView, callback, params)
        // A denial answers the page's callback at once with null, as its single answer.
        answerStorage(PackageManager.PERMISSION_DENIED)
        assertNull(answers.single())

        // true tells the WebView the app will answer the chooser.
        assertTrue(web.webChromeClient.onShowFileChooser(activity.webView, callback, params))
        answerStorage()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)
        val image = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(image))
        assertArrayEquals(arrayOf(image), answers.last())

        // Permission was granted above, and the started intent is answered with a cancel. Each
        // answer is mapped to its single Uri or null, giving null, image, null.
        web.webChromeClient.onShowFileChooser(activity.webView, callback, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, image, null), answers.map { it?.single() })
    }

    /**
     * Visibilities in the order container, webView, toolbar.
     */
    private fun shown() = listOf(activity.container, activity.webView, activity.toolbar).map { it.visibility }

    @Test
    fun videoGoesFullscreenAndComesBack() {
        val client = web.webChromeClient
        val video = View(activity)
        var hidden = 0
        client.onShowCustomView(video) { hidden++ }
        // The video view is placed in container, which alone is shown while web and toolbar are
        // gone.
        assertSame(activity.container, video.parent)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), shown())
        assertNotEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        client.onHideCustomView()
        assertNull(video.parent)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), shown())
        // Equality, not a mask: after hiding, LAYOUT_STABLE is the only system UI flag left.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, activity.window.decorView.systemUiVisibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // A second hide with no video shown must not call the callback again, so hidden stays 1.
        client.onHideCustomView()
        assertEquals(1, hidden)

        assertNotNull(client.videoLoadingProgressView)
        // Repeated reads return the same view instance.
        assertSame(client.videoLoadingProgressView, client.videoLoadingProgressView)
    }

    @Test
    fun keepsThePageWhenRecreated() {
        web.pushEntryToHistory("https://portal.example/")
        web.pushEntryToHistory("https://portal.example/news")
        val state = Bundle()
        // State is saved before teardown so that the new activity can restore the WebView's
        // history.
        controller.saveInstanceState(state).pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).create(state)
        // Create with saved state loads no URL, yet the settings, chrome client and download
        // listener are already set up.
        assertNull(web.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled && web.webChromeClient != null && web.downloadListener != null)
        controller.start().restoreInstanceState(state).postCreate(state).resume().visible()
        val history = activity.webView.copyBackForwardList()
        assertEquals(2, history.size)
        // The restored history keeps both entries, with the second one current.
        assertEquals("https://portal.example/news", history.currentItem!!.url)
        pull()
        // Pull-to-refresh is wired again on the recreated activity.
        assertEquals(1, web.reloadInvocations)
    }
}
