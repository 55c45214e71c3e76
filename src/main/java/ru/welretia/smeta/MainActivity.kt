/*
 * Hosts one WebView that serves the bundled web app from the asset loader's https origin and links
 * that page to native features: an ARCore availability check, a depth scan activity, saving files
 * through the system document picker, and the page's own file chooser. The page posts JSON
 * requests through the web message listener, and handle checks each one, starts an activity and
 * stores the pending request id in scanRequest or fileRequest. onActivityResult pairs each result
 * with that stored id and answers through send, which fires a DOM event in the page. After app
 * pages load, a bootstrap script exposes the bridge, and a flag saved across recreation tells the
 * page that an open request was lost.
 */
package ru.welretia.smeta

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.ar.core.ArCoreApk

import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var web: WebView
    /**
     * Every navigation, dialog, message and reply check compares URLs against this prefix, so only
     * pages under it count as the app.
     */
    private val appUrl = "https://appassets.androidplatform.net/assets/web/"
    /**
     * These request codes route results in onActivityResult, and finishActivity uses them to close
     * a scan or save activity on cancel or after recreation.
     */
    private val scanCode = 51
    private val saveCode = 52
    private val chooseCode = 53
    /**
     * Holds the id of the open scan; while it is non-null a second scan is refused, and the
     * activity's result is answered to this id.
     */
    private var scanRequest: String? = null
    private var fileRequest: String? = null
    /**
     * These bytes are held between the saveFile request and the picker result, and are cleared
     * together with fileRequest on every path.
     */
    private var pendingFile: ByteArray? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    // Set when the activity was recreated while a native request was still open
    private var interrupted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Request ids are not saved, so open requests cannot be answered after recreation; their
        // activities are closed and the page is told once the app page reloads.
        interrupted = savedInstanceState?.getBoolean("nativePending", false) == true
        if (interrupted) {
            finishActivity(scanCode)
            finishActivity(saveCode)
            finishActivity(chooseCode)
        }
        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
        }
        // Requests under /assets/ on the appassets host are served from APK assets, so appUrl +
        // "index.html" loads assets/web/index.html.
        val loader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) = loader.shouldInterceptRequest(request.url)
            // URLs outside appUrl never load in the WebView; only main-frame https links go to an
            // external viewer, and app URLs return false so the WebView loads them.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!request.url.toString().startsWith(appUrl)) {
                    if (request.isForMainFrame && request.url.scheme == "https") startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    return true
                }
                return false
            }
            // The bootstrap is injected again after each app page load because a navigation drops
            // injected globals; the interrupted event is sent once and the flag is then cleared.
            override fun onPageFinished(view: WebView, url: String) {
                if (url.startsWith(appUrl) && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    view.evaluateJavascript(bootstrap, null)
                    if (interrupted) {
                        interrupted = false
                        view.evaluateJavascript("window.dispatchEvent(new Event('welretia-smeta:native-interrupted'));", null)
                    }
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                // Confirms from pages outside the app are cancelled without a dialog, but alerts
                // are shown for any page.
                if (!url.startsWith(appUrl)) { result.cancel(); return true }
                // Every way out of the dialog, whether button, back or outside tap, settles result
                // so the page's confirm call returns.
                AlertDialog.Builder(this@MainActivity).setMessage(message).setPositiveButton("Подтвердить") { _, _ -> result.confirm() }.setNegativeButton("Отмена") { _, _ -> result.cancel() }.setOnCancelListener { result.cancel() }.show()
                return true
            }
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity).setMessage(message).setPositiveButton("OK") { _, _ -> result.confirm() }.setOnCancelListener { result.confirm() }.show()
                return true
            }
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // A chooser that is still open is answered with null before the new callback
                // replaces it.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                try {
                    startActivityForResult(params.createIntent(), chooseCode)
                } catch (_: Exception) {
                    callback.onReceiveValue(null)
                    fileCallback = null
                }
                return true
            }
            // Every web permission request, such as camera or microphone, is denied.
            override fun onPermissionRequest(request: PermissionRequest) = runOnUiThread { request.deny() }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The listener accepts only the appassets origin, and the inner check also requires
            // the main frame and a current URL under appUrl.
            WebViewCompat.addWebMessageListener(web, "WelretiaSmetaBridge", setOf("https://appassets.androidplatform.net")) { _, message, origin, isMain, _ ->
                if (!isMain || origin.toString() != "https://appassets.androidplatform.net" || !(web.url ?: "").startsWith(appUrl)) return@addWebMessageListener
                handle(message.data ?: "")
            }
        }
        setContentView(web)
        web.loadUrl(appUrl + "index.html")
    }

    /**
     * id stays "" until the id field parses, so malformed messages get no reply; after that, any
     * exception becomes a failure reply to this id.
     */
    private fun handle(json: String) {
        var id = ""
        try {
            // The size cap is checked before parsing, which avoids building a huge JSON tree.
            require(json.length <= 35_000_000) { "Сообщение слишком большое" }
            val message = JSONObject(json)
            id = message.getString("id")
            // A valid id is 36 hex digits or hyphens, which is the length of a UUID; a schema
            // other than 1 fails require and is answered as an error.
            require(id.matches(Regex("^[a-fA-F0-9-]{36}$")) && message.getInt("schema") == 1)
            val params = message.optJSONObject("params") ?: JSONObject()
            // capabilities replies later, on the UI thread and only if the activity is still
            // alive; scan and saveFile reply from onActivityResult; cancel replies at once.
            when (message.getString("method")) {
                "capabilities" -> ArCoreApk.getInstance().checkAvailabilityAsync(this) { availability -> runOnUiThread { if (!isDestroyed) reply(id, JSONObject().put("platform", "android").put("scanner", "arcore-depth").put("supported", availability.isSupported).put("reason", if (availability.isSupported) "Depth проверяется при открытии камеры" else "ARCore недоступен на этом устройстве. Используйте ручные размеры.")) } }
                "scan" -> {
                    // A refused duplicate keeps the existing scan, since the catch block only
                    // clears a pending id equal to this message's id.
                    check(scanRequest == null) { "Сканер уже открыт" }
                    scanRequest = id
                    @Suppress("DEPRECATION") startActivityForResult(Intent(this, DepthScanActivity::class.java), scanCode)
                }
                "saveFile" -> {
                    check(fileRequest == null) { "Дождитесь сохранения предыдущего файла" }
                    val name = params.getString("name")
                    val mime = params.getString("mime")
                    require(name.length <= 180 && !name.contains('/') && !name.contains('\\') && !name.contains("..") && mime in setOf("application/pdf", "text/csv", "application/json"))
                    // Invalid base64 throws and is caught. A 25,000,000-byte file encodes to
                    // 33,333,336 characters, so it still fits under the 35,000,000-character
                    // message cap.
                    val bytes = Base64.decode(params.getString("base64"), Base64.DEFAULT)
                    require(bytes.size <= 25_000_000)
                    // State is stored only after every check passes, so a rejected save leaves
                    // nothing pending.
                    pendingFile = bytes
                    fileRequest = id
                    @Suppress("DEPRECATION") startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name), saveCode)
                }
                "cancel" -> {
                    // The cancelled request itself gets no reply because onActivityResult then
                    // finds no pending id; the cancel message is answered whether or not its
                    // target matched.
                    if (scanRequest == params.optString("targetId")) { finishActivity(scanCode); scanRequest = null }
                    if (fileRequest == params.optString("targetId")) { finishActivity(saveCode); fileRequest = null; pendingFile = null }
                    reply(id, JSONObject().put("cancelled", true))
                }
                else -> throw IllegalArgumentException("Неизвестная команда")
            }
        } catch (error: Exception) {
            // Clearing happens only when the failed request had already been recorded, for example
            // when startActivityForResult throws.
            if (scanRequest == id) scanRequest = null
            if (fileRequest == id) { fileRequest = null; pendingFile = null }
            if (id.isNotEmpty()) fail(id, error.message ?: "Нативный модуль недоступен")
        }
    }

    /**
     * Wraps the injected WelretiaSmetaBridge object in window.WelretiaSmetaNative, then fires
     * native-ready so the page can start sending.
     */
    private val bootstrap = """
        window.WelretiaSmetaNative={version:1,platform:'android',postMessage:function(json){WelretiaSmetaBridge.postMessage(json);}};
        window.dispatchEvent(new Event('welretia-smeta:native-ready'));
    """.trimIndent()

    /**
     * Every answer uses the schema 1 envelope with id and ok; failures carry code NATIVE_ERROR and
     * a message.
     */
    private fun reply(id: String, value: Any?) = send(JSONObject().put("schema", 1).put("id", id).put("ok", true).put("data", value))
    private fun fail(id: String, message: String) = send(JSONObject().put("schema", 1).put("id", id).put("ok", false).put("error", JSONObject().put("code", "NATIVE_ERROR").put("message", message)))
    private fun send(value: JSONObject) {
        // Replies are dropped once the WebView has left appUrl; quote turns the serialized JSON
        // into a JS string literal, which JSON.parse decodes in the page.
        if (!(web.url ?: "").startsWith(appUrl)) return
        val quoted = JSONObject.quote(value.toString())
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('welretia-smeta:native-result',{detail:JSON.parse($quoted)}));", null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == scanCode) {
            // Results of cancelled or lost requests find no id here and are ignored.
            val id = scanRequest ?: return
            scanRequest = null
            try {
                if (resultCode == RESULT_OK) {
                    // The scan extra must be a JSON object string; a parse error becomes a failure
                    // with that error's message.
                    val scan = data?.getStringExtra("scan") ?: throw IllegalArgumentException("Пустой замер")
                    reply(id, JSONObject(scan))
                }
                else fail(id, data?.getStringExtra("error") ?: "Сканирование отменено")
            } catch (error: Exception) { fail(id, error.message ?: "Некорректный замер") }
        } else if (requestCode == saveCode) {
            val id = fileRequest ?: return
            fileRequest = null
            val bytes = pendingFile
            pendingFile = null
            val uri = data?.data
            try {
                // A cancelled picker, a missing URI and missing bytes are all reported as a
                // cancelled save.
                if (resultCode != RESULT_OK || uri == null || bytes == null) {
                    fail(id, "Сохранение отменено")
                } else {
                    val out = contentResolver.openOutputStream(uri) ?: error("Не удалось открыть файл")
                    // use closes the stream even when write throws, and the exception message
                    // becomes the failure reply.
                    out.use { it.write(bytes) }
                    reply(id, JSONObject().put("saved", true))
                }
            } catch (error: Exception) {
                fail(id, error.message ?: "Ошибка сохранения")
            }
        } else if (requestCode == chooseCode) {
            // parseResult returns null on cancel, and that null answers the page's chooser.
            fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCallback = null
        }
    }

    override fun onSaveInstanceState(state: Bundle) {
        // Any open native request sets the flag that onCreate reads after recreation.
        state.putBoolean("nativePending", scanRequest != null || fileRequest != null || fileCallback != null)
        super.onSaveInstanceState(state)
    }

    /**
     * The WebView is paused before the activity and resumed after it.
     */
    override fun onPause() { web.onPause(); super.onPause() }
    override fun onResume() { super.onResume(); web.onResume() }
    override fun onDestroy() {
        // An open chooser is answered with null so the page does not wait; scan and save requests
        // get no reply here.
        fileCallback?.onReceiveValue(null)
        web.stopLoading(); web.destroy(); pendingFile = null; super.onDestroy()
    }
}
