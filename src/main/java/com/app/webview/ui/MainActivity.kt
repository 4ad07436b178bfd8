/*
 * Hosts one WebView that loads a portal page and sends the page's downloads and file inputs
 * through a storage permission check and then a picker activity. The WebViewClient shows the
 * progress bar and ends the swipe refresh, while the chrome client swaps the WebView for a
 * fullscreen video container and back. A download stores its URL, content disposition and MIME
 * type in fields, asks for the storage permission, opens a folder picker and, when the picker
 * returns, queues the file with DownloadManager. A file input stores the page's callback, asks for
 * the same permission, opens an image picker and answers the callback in onActivityResult or
 * onPermissionsDenied.
 */
package com.app.webview.ui

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.DownloadManager.Request
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.app.webview.R
import com.blankj.utilcode.util.Utils

import kotlinx.android.synthetic.main.activity_main.*

import lib.folderpicker.FolderPicker

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener,
    EasyPermissions.PermissionCallbacks {

    /**
     * Held from onShowFileChooser until the page is answered in onActivityResult or
     * onPermissionsDenied, since the picker result arrives in a separate callback.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The download details are kept from the download listener until the folder picker returns,
     * because the picker result carries only the folder path.
     */
    private var mFileUrl: String? = null
    private var mContentDisposition: String? = null
    private var mMimeType: String? = null
    private var fullScreen = false
    /**
     * Set by onShowCustomView; onHideCustomView takes null here to mean no fullscreen view was
     * shown.
     */
    private var mCustomView: View? = null
    private var customViewCallback: CustomViewCallback? = null
    private var mClient: MyClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Utils.init(application);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setSupportActionBar(findViewById(R.id.toolbar))
        mClient = MyClient()
        webView.webChromeClient = mClient
        webView.settings.javaScriptEnabled = true
        webView.settings.setAppCacheEnabled(true)
        webView.settings.saveFormData = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // The default returns false, so the WebView loads every link itself instead of
                // handing it to another app.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                loadingPb.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                loadingPb.visibility = View.GONE
                // Also stops the swipe spinner started by a pull to refresh, which calls onRefresh
                // and reloads the page.
                refresh.isRefreshing = false;
                super.onPageFinished(view, url)
            }
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The listener only records the download and starts the permission check; nothing is
        // fetched until the folder picker returns a path.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            mFileUrl = url.toString()
            mContentDisposition = contentDisposition
            mMimeType = mimetype
            checkStorage();
        };

        // Only a fresh start loads the portal. After recreation the page comes back through
        // webView.restoreState instead of a new load.
        if (savedInstanceState == null) {
            webView.loadUrl("https://portal.example/")
        }
        refresh.setOnRefreshListener(this)
        refresh.setColorScheme(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
    }

    /**
     * Shows HTML5 fullscreen video by hiding the WebView and placing the page's view in container,
     * and passes file inputs to the upload flow.
     */
    inner class MyClient : WebChromeClient() {
        private var mVideoProgressView: View? = null

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            fullScreen = true;
            mCustomView = view
            webView.setVisibility(View.GONE)
            container.setVisibility(View.VISIBLE)
            container.addView(view)
            customViewCallback = callback
            hideSystemUI();
        }

        override fun getVideoLoadingProgressView(): View? {
            // Inflated on the first request and reused afterwards.
            if (mVideoProgressView == null) {
                mVideoProgressView =
                    LayoutInflater.from(this@MainActivity).inflate(R.layout.video_progress, null)
            }
            return mVideoProgressView
        }


        override fun onHideCustomView() {
            super.onHideCustomView()
            // With no view from onShowCustomView there is nothing to remove, so only the toolbar
            // is shown again.
            if (mCustomView == null) {
                toolbar.setVisibility(View.VISIBLE)
                return
            }
            fullScreen = false;
            webView.visibility = View.VISIBLE
            container.setVisibility(View.GONE)
            mCustomView!!.visibility = View.GONE
            showSystemUI();
            container.removeView(mCustomView)
            // Tells the WebView that the fullscreen view is gone so the page can leave fullscreen.
            customViewCallback!!.onCustomViewHidden()
            mCustomView = null
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            mFilePathCallback = filePathCallback
            checkStorageForUpload()
            // Returning true tells the WebView that the app will answer filePathCallback itself.
            return true
        }
    }

    /**
     * EasyPermissions calls this method again once RC_PERMISSION_STORAGE is granted, so the folder
     * picker opens then and onPermissionsGranted can stay empty.
     */
    @AfterPermissionGranted(RC_PERMISSION_STORAGE)
    private fun checkStorage() {
        val perms = arrayOf<String>(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            openFolderPicker()
        } else {
            EasyPermissions.requestPermissions(
                this,
                "Requesting permission",
                RC_PERMISSION_STORAGE,
                *perms
            )
        }
    }

    /**
     * Runs again after RC_PERMISSION_STORAGE_UPLOAD is granted, which then opens the image picker.
     */
    @AfterPermissionGranted(RC_PERMISSION_STORAGE_UPLOAD)
    private fun checkStorageForUpload() {
        val perms = arrayOf<String>(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            selectImage()
        } else {
            EasyPermissions.requestPermissions(
                this,
                "Requesting permission",
                RC_PERMISSION_STORAGE_UPLOAD,
                *perms
            )
        }
    }

    /**
     * Picks one image; the result comes back to onActivityResult under UPLOAD_FILE_CODE.
     */
    private fun selectImage() {
        val i = Intent(Intent.ACTION_PICK)
        i.type = "image/*"
        startActivityForResult(i, UPLOAD_FILE_CODE)
    }

    /**
     * FolderPicker returns the chosen path in the "data" extra that onActivityResult reads.
     */
    private fun openFolderPicker() {
        startActivityForResult(Intent(this, FolderPicker::class.java), FOLDER_PICKER_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {}

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // A denied upload answers the page's file input with null, as a cancelled pick does.
        if (requestCode == RC_PERMISSION_STORAGE_UPLOAD) {
            mFilePathCallback?.onReceiveValue(null)
            mFilePathCallback = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled folder pick ends here with no message; the toast shows only when RESULT_OK
        // arrives without data.
        if (requestCode == FOLDER_PICKER_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val folderLocation: String? = data.getExtras()!!.getString("data")
                // Both the folder path and the stored download URL are needed; if either is null,
                // nothing is queued.
                if (folderLocation != null && mFileUrl != null) {
                    downloadFile(mFileUrl!!, folderLocation)
                    Log.i("folderLocation", folderLocation)
                }
            } else {
                Toast.makeText(this, "No Folder Selected", Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == UPLOAD_FILE_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (resultCode == RESULT_CANCELED) {
                mFilePathCallback!!.onReceiveValue(null)
                return
            }
            // Any result code other than OK or CANCELED leaves this null, which the page reads as
            // no file chosen.
            var result: Array<Uri>? = null


            if (resultCode == Activity.RESULT_OK) {
                if (null == mFilePathCallback) {
                    return
                }

                // The single picked URI goes into an array because the callback takes a list of
                // files.
                result = arrayOf(data?.data!!);

            }
            mFilePathCallback!!.onReceiveValue(result)
            mFilePathCallback = null
        }
    }

    private fun downloadFile(url: String, folderLocation: String) {
        Toast.makeText(this, "Downloading in progress", Toast.LENGTH_SHORT).show()
        val uri = Uri.parse(url)
        val request: DownloadManager.Request = Request(uri)
        // One name, taken from the server's file name header, else from the URL and the MIME type,
        // serves as the notification title, the description and the file name on disk.
        val fileName: String = URLUtil.guessFileName(
            url, mContentDisposition,
            mMimeType
        )
        // Makes the path relative to the storage root, for example
        // "/storage/emulated/0/Download/Docs" becomes "/Download/Docs", which
        // setDestinationInExternalPublicDir takes as its directory; a path on another volume keeps
        // its full text.
        val folderName = folderLocation.replace("/storage/emulated/0", "");

        Log.i("folderLocation", "Folder Name :$folderName")

        request.setDescription(fileName);
        request.setTitle(fileName);
        // Downloads may use mobile data or Wi-Fi, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setAllowedOverRoaming(false)
        request.allowScanningByMediaScanner();
        // The notification shows during the download and stays after it completes.
        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(
            folderName,
            fileName
        )
        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // The id returned by enqueue is not kept, so this activity does not track the download.
        manager.enqueue(request)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the page history so that, after recreation, onCreate skips the initial load and
        // onRestoreInstanceState brings the page back.
        webView.saveState(outState)
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    override fun onBackPressed() {
        // Back steps through page history first and leaves the activity only from the first page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun hideSystemUI() {
        // Enables regular immersive mode.
        window.decorView.apply {
            systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide the nav bar and status bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
        toolbar.visibility = View.GONE;
        // Fullscreen video is forced to landscape; showSystemUI sets portrait afterwards rather
        // than the orientation that was in use before.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    // Shows the system bars again, keeping only the stable layout flag.
    private fun showSystemUI() {
        window.decorView.apply {
            // Clearing the hide flags brings the status and navigation bars back.
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        }
        toolbar.visibility = View.VISIBLE;
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    override fun onRefresh() {
        // Reload restarts the page, and onPageFinished then stops the refresh spinner.
        webView.reload();
    }
}

/**
 * The two activity request codes are matched in onActivityResult, and the two permission codes tie
 * EasyPermissions results to checkStorage and checkStorageForUpload; all four values differ, so no
 * result reaches the wrong branch.
 */
private const val UPLOAD_FILE_CODE: Int = 112

private const val FOLDER_PICKER_CODE: Int = 124

private const val RC_PERMISSION_STORAGE = 111

private const val RC_PERMISSION_STORAGE_UPLOAD = 115
