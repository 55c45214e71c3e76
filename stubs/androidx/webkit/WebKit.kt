// A small working replacement for androidx.webkit, which the registries here do not serve:
// only the members MainActivity calls, built on the platform WebView.
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.IOException
import java.net.URLConnection

/** Serves https://appassets.androidplatform.net/<prefix><path> through the handler added for that prefix. */
class WebViewAssetLoader private constructor(private val handlers: Map<String, PathHandler>) {
    fun interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    /** Opens the path in the app's assets, with a MIME type from the file name. */
    class AssetsPathHandler(private val context: Context) : PathHandler {
        override fun handle(path: String) = try {
            WebResourceResponse(URLConnection.guessContentTypeFromName(path), "utf-8", context.assets.open(path))
        } catch (_: IOException) {
            null
        }
    }

    class Builder {
        private val handlers = LinkedHashMap<String, PathHandler>()
        fun addPathHandler(path: String, handler: PathHandler) = apply { handlers[path] = handler }
        fun build() = WebViewAssetLoader(handlers)
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        val path = url.path ?: return null
        if (url.scheme != "https" || url.host != "appassets.androidplatform.net") return null
        val prefix = handlers.keys.firstOrNull { path.startsWith(it) } ?: return null
        return handlers.getValue(prefix).handle(path.substring(prefix.length))
    }
}

class WebMessageCompat(val data: String?)

object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"

    fun isFeatureSupported(feature: String) = feature == WEB_MESSAGE_LISTENER
}

object WebViewCompat {
    fun interface WebMessageListener {
        fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: Any?)
    }

    /**
     * Gives the page an object named [jsObjectName] whose postMessage(String) reaches [listener] on
     * the main thread with the page's origin, when that origin is among [allowedOriginRules].
     */
    fun addWebMessageListener(webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>, listener: WebMessageListener) {
        val main = Handler(Looper.getMainLooper())
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(message: String) {
                main.post {
                    val page = Uri.parse(webView.url ?: "")
                    val origin = Uri.parse("${page.scheme}://${page.encodedAuthority}")
                    if (origin.toString() in allowedOriginRules) listener.onPostMessage(webView, WebMessageCompat(message), origin, true, null)
                }
            }
        }, jsObjectName)
    }
}
