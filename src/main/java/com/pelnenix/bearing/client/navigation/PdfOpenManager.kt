/*
 * Opens a PDF asset for the user, either from a cached copy under the event asset folder or by
 * downloading it first. `open` asks `downloadAsset` for a local path. A cached file yields the
 * path at once. A missing file starts an async download whose callback saves the bytes and then
 * calls `onAssetReady` itself. `onAssetReady` picks the in-app viewer or an external viewer from
 * the `document_sharing` setting. Responses that are not PDF, and paths without a `.pdf` suffix,
 * are opened from the raw url through `onAssetNotPDF`. A shared cancel flag stops any viewer
 * launch once the user dismisses the progress dialog or the download fails.
 */
package com.pelnenix.bearing.client.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.PdfViewerActivity
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment
import com.pelnenix.bearing.client.eventguide.dialog.dismissProgressDialog
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.model.EventSetting
import com.pelnenix.bearing.client.util.file.FileManager
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.util.CCLogger
import java.io.File
import java.net.URISyntaxException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * `path` is resolved relative to the event asset folder, and `name` is only used as the title
 * extra for the in-app viewer.
 */
class PdfOpenManager private constructor(
    val context: Context,
    val url: String,
    private val path: String,
    private val name: String
) {

    /**
     * Assigned only in `startProgress`, and only when the context is a `FragmentActivity`;
     * otherwise it stays null when passed to `dismissProgressDialog`.
     */
    private var progressDialogFragment: ThemedProgressDialogFragment? = null
    /**
     * Atomic because it is set from the dialog's cancel listener and from the download error
     * callback, then read in the download success callback.
     */
    private val canceled = AtomicBoolean()
    val isCanceled: Boolean
        get() = canceled.get()

    /**
     * Path and name both come from a `ListLoadable` built on the same url, so the cache location
     * follows from the url alone.
     */
    constructor(context: Context, url: String) : this(
        context,
        url,
        ListLoadable(url).assetPath,
        ListLoadable(url).assetName
    )

    /**
     * A null `assetPath` becomes an empty path, which makes `downloadAsset` log an error and
     * return without downloading.
     */
    constructor(context: Context, pdfAsset: Asset) : this(
        context,
        pdfAsset.assetUrl,
        pdfAsset.assetPath ?: "",
        pdfAsset.name
    )

    companion object {

        private const val TAG = "PdfOpenManager"
    }

    /**
     * An empty result means either failure or a pending download; in the pending case the
     * callback, not this method, opens the file.
     */
    fun open() {
        val assetDownloadPath = downloadAsset()
        if (assetDownloadPath.isNotEmpty() && !isCanceled) {
            onAssetReady(assetDownloadPath)
        }
    }

    private fun startProgress() {
        if (context is FragmentActivity) {
            progressDialogFragment = ThemedProgressDialogFragment()
            progressDialogFragment?.onCancelListener = DialogInterface.OnCancelListener { canceled.set(true) }
            val fm = context.supportFragmentManager
            progressDialogFragment?.setTitle(context.getString(R.string.dialog_downloading))
            progressDialogFragment?.show(fm, "progress_indicator")
        }
    }

    /**
     * Returns the local path only on a cache hit, and an empty string in every other case.
     */
    private fun downloadAsset(): String {
        if (TextUtils.isEmpty(path)) {
            val logMessage = "cannot download event without asset path."
            CCLogger.error(TAG, "downloadAsset", logMessage)
            return ""
        }

        // For example, path `guides/map.pdf` becomes `<event asset root>/guides/map.pdf`.
        val eventAssetFolderTempPath: String = String.format(
            "%s/%s", FileManager.getEventAssetAbsolutePath(), path
        )
        val file = File(eventAssetFolderTempPath)
        // A zero-length file counts as absent, so an interrupted earlier write gets downloaded
        // again.
        if (file.exists() && file.length() > 0) {
            return eventAssetFolderTempPath
        }

        startProgress()
        // The suffix decides up front whether to fetch; other assets skip the network and go
        // straight to the url.
        if (path.endsWith(".pdf")) {
            val header = HashMap<String, String>()
            header["Accept"] = "application/pdf"
            CompassHttpClient.getInstance().getLargeFileAsync(
                url,
                header,
                object : HttpClientResultCallback<ByteArray?> {
                    override fun didStartRequest() {}

                    override fun didFinishRequest(statusCode: Int, headers: HttpHeaders, obj: ByteArray?) {
                        if (isContentTypePDF(headers)) {
                            // The data is saved even when the user has cancelled, so a later
                            // `open` finds it through the cache check.
                            FilesystemUtil.saveDataToFile(obj, eventAssetFolderTempPath)
                            if (!isCanceled) {
                                onAssetReady(eventAssetFolderTempPath)
                            }
                        } else if (!isCanceled) {
                            onAssetNotPDF()
                        }
                        // The dialog is dismissed after either branch, whether or not a viewer was
                        // launched.
                        dismissProgressDialog(progressDialogFragment)
                    }

                    override fun didFinishWithError(hubError: HubError) {
                        // Marks this instance cancelled so `isCanceled` reports the failed
                        // attempt.
                        canceled.set(true)
                        val message = context.getString(R.string.file_download_failure)
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        val logMessage = String.format(
                            "HttpClientResultCallback.didFinishWithError: " + "Error occurred in downloading url = %s, Error message = %s",
                            url,
                            hubError.hubErrorMessage
                        )
                        CCLogger.error(TAG, "downloadAsset", logMessage, Exception(hubError.toString()))
                        dismissProgressDialog(progressDialogFragment)
                    }
                }
            )
        } else {
            if (!isCanceled) {
                onAssetNotPDF()
            }
            dismissProgressDialog(progressDialogFragment)
        }

        // Reaching here means the result, if any, arrives through the callback.
        return ""
    }

    /**
     * Matching is case-insensitive and only checks the first value. For example, `Application/PDF;
     * charset=binary` passes, `application/octet-stream` also passes, and `text/html` fails and
     * leads to `onAssetNotPDF`.
     */
    private fun isContentTypePDF(headers: HttpHeaders?): Boolean {
        val contentTypeHeader = headers!!["Content-Type"]
        return contentTypeHeader != null && contentTypeHeader[0] != null && (contentTypeHeader[0]!!
            .lowercase(Locale.ROOT)
            .contains("application/pdf") || contentTypeHeader[0]!!
            .lowercase(Locale.ROOT)
            .contains("application/octet-stream"))
    }

    /**
     * Returns a `FileProvider` content uri intent for an existing file. Otherwise it tries to
     * parse the string as an intent uri, and returns null if parsing fails.
     */
    private fun preparePdfIntent(pdfFilename: String): Intent? {
        val pdfFile = File(pdfFilename)
        var intent: Intent? = null

        if (pdfFile.exists()) {
            intent = Intent(Intent.ACTION_VIEW)
            val uri: Uri =
                FileProvider.getUriForFile(context, "com.pelnenix.appxPLqhtIhZu" + ".file" + ".provider", pdfFile)
            intent.setDataAndType(uri, "application/pdf")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            // Grants the receiving viewer read access to the content uri, which it could not open
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            try {
                // Reached when no local file exists, for example when the argument is a url
                // string.
                intent = Intent.parseUri(pdfFilename, Intent.URI_INTENT_SCHEME)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            } catch (e: URISyntaxException) {
                val logMessage = String.format(
                    "Error launching online PDF. urlString =%s. Error message = %s",
                    pdfFilename,
                    e.localizedMessage
                )
                CCLogger.warn(TAG, "openPdfUrl", logMessage)
            }
        }

        return intent
    }

    /**
     * When no activity can handle the intent, a dialog offers to search the app market for PDF
     * apps instead of failing silently.
     */
    private fun launchPDFIntent(intent: Intent?) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val message = String.format("Error launching PDF file. Error message = %s", e.localizedMessage)
            CCLogger.warn(TAG, "openPdfUrl", message)

            val alertDialog = AlertDialog.Builder(context)
                .setTitle(R.string.universal_no_pdf_viewer_alert_title)
                .setMessage(R.string.universal_no_pdf_viewer_alert_message)
                .setPositiveButton(R.string.universal_ok, DialogInterface.OnClickListener { _, _ ->
                    val pdfAppsIntent = Intent(Intent.ACTION_VIEW)
                    pdfAppsIntent.data = Uri.parse("market://search?q=pdf&c=apps")
                    try {
                        context.startActivity(pdfAppsIntent)
                    } catch (activityNotFoundException: ActivityNotFoundException) {
                        // The market search itself can fail on devices without a store, so that
                        // failure is only logged.
                        CCLogger.warn(TAG, "error suggest an pdf app on market due to market not installed")
                    }
                })
                .setNegativeButton(
                    R.string.universal_cancel,
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .create()
            alertDialog.show()
        }
    }

    /**
     * `PdfViewerActivity` reads the title and file path from the `pdfName` and `pdfDownload`
     * extras.
     */
    private fun pdfRendererIntent(pdfFilename: String?): Intent {
        val intent = Intent(context, PdfViewerActivity::class.java)
        intent.putExtra("pdfName", name)
        intent.putExtra("pdfDownload", pdfFilename)
        return intent
    }

    fun onAssetReady(assetDownloadPath: String) {
        // Only the exact value `"0"` keeps the document inside the app; any other value, including
        // a missing one, uses an external viewer.
        if (EventSetting.settingValueForName("document_sharing") == "0") {
            context.startActivity(pdfRendererIntent(assetDownloadPath))
        } else {
            launchPDFIntent(preparePdfIntent(assetDownloadPath))
        }
    }

    /**
     * Hands the original url to any `ACTION_VIEW` handler, going through `launchPDFIntent` so a
     * missing handler is reported the same way.
     */
    fun onAssetNotPDF() {
        val webViewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        webViewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        launchPDFIntent(webViewIntent)
    }
}
