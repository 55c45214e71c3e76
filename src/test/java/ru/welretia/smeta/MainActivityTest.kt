package ru.welretia.smeta

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJsResult
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = "https://appassets.androidplatform.net/assets/web/index.html"
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val script get() = shadowOf(web).lastEvaluatedJavascript

    private fun id(n: Int) = "00000000-0000-0000-0000-%012d".format(n)

    // Posts as the page does, through the object the bridge registered.
    private fun post(json: String) {
        val bridge = shadowOf(web).getJavascriptInterface("WelretiaSmetaBridge")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun call(n: Int, method: String, params: String = "{}") = post("""{"schema":1,"id":"${id(n)}","method":"$method","params":$params}""")

    private fun reply() = JSONObject(JSONTokener(script.substringAfter("JSON.parse(").substringBeforeLast(")}));")).nextValue() as String)

    private fun confirmDialog() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchServesTheAppPage() {
        assertEquals(app, shadowOf(web).lastLoadedUrl)
        val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(app))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("WelretiaSmetaNative"))
        assertNull(shadowOf(web).webViewClient.shouldInterceptRequest(web, request("https://example.com/assets/web/index.html")))
    }

    @Test
    fun bootstrapAfterLoadAndInterruptedAfterRecreation() {
        shadowOf(web).webViewClient.onPageFinished(web, app)
        assertTrue(script.contains("welretia-smeta:native-ready"))
        call(1, "scan")
        controller.recreate()
        shadowOf(web).webViewClient.onPageFinished(web, app)
        assertTrue(script.contains("welretia-smeta:native-interrupted"))
    }

    @Test
    fun capabilitiesFromArCore() {
        call(2, "capabilities")
        val data = reply().getJSONObject("data")
        assertEquals("arcore-depth", data.getString("scanner"))
        assertTrue(data.getBoolean("supported"))
    }

    @Test
    fun saveFileWritesToTheChosenPlaceAndRefusesPaths() {
        val uri = Uri.parse("content://documents/smeta.json")
        val out = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri, out)
        call(3, "saveFile", """{"name":"smeta.json","mime":"application/json","base64":"e30="}""")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("{}", out.toString())
        assertTrue(reply().getJSONObject("data").getBoolean("saved"))
        call(4, "saveFile", """{"name":"../smeta.json","mime":"application/json","base64":"e30="}""")
        assertEquals("NATIVE_ERROR", reply().getJSONObject("error").getString("code"))
    }

    @Test
    fun cancelFreesOnlyTheMatchingRequest() {
        call(5, "scan")
        call(6, "cancel", """{"targetId":"${id(7)}"}""")
        assertTrue(reply().getJSONObject("data").getBoolean("cancelled"))
        call(8, "scan")
        assertEquals("Сканер уже открыт", reply().getJSONObject("error").getString("message"))
        call(9, "cancel", """{"targetId":"${id(5)}"}""")
        call(10, "scan")
        assertEquals(id(9), reply().getString("id"))
    }

    @Test
    fun badMessagesAnswerNativeErrorOrAreDropped() {
        post("""{"schema":1,"id":"x","method":"capabilities"}""")
        assertEquals("x", reply().getString("id"))
        assertEquals("NATIVE_ERROR", reply().getJSONObject("error").getString("code"))
        call(11, "teleport")
        assertEquals("Неизвестная команда", reply().getJSONObject("error").getString("message"))
        post("""{"schema":1,"method":"capabilities"}""")
        assertEquals(id(11), reply().getString("id"))
        web.loadUrl("https://example.com/")
        call(12, "capabilities")
        assertEquals(id(11), reply().getString("id"))
    }

    @Test
    fun navigationKeepsAppUrlsAndOpensHttpsOutside() {
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request(app)))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.com/")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pageDialogsChooserAndPermissions() {
        val chrome = shadowOf(web).webChromeClient
        val answers = mutableListOf<Boolean>()
        chrome.onJsConfirm(web, app, "Заменить замер?", JsResult { answers += it.result })
        confirmDialog()
        val outside = JsResult { answers += it.result }
        chrome.onJsConfirm(web, "https://example.com/", "?", outside)
        assertTrue(Shadow.extract<ShadowJsResult>(outside).wasCancelled())
        chrome.onJsAlert(web, app, "Ошибка", JsResult { answers += it.result })
        confirmDialog()
        assertEquals(listOf(true, true), answers)

        // A second chooser answers the first with nothing, as WebView allows one at a time.
        val chosen = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/json")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        repeat(2) { chrome.onShowFileChooser(web, { chosen += it }, params) }
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(listOf(null), chosen)

        var denied = false
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(app)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) = throw AssertionError("granted")
            override fun deny() { denied = true }
        })
        assertTrue(denied)
    }

    @Test
    fun scanMeasuresTheFloorAndAnswersThePage() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        call(13, "scan")
        val started = shadowOf(activity).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(DepthScanActivity::class.java, started.intent).setup().get()
        // What the GL thread does: the surface, then a frame after each tap.
        scan.onSurfaceCreated(null, null)
        scan.onSurfaceChanged(null, 1000, 2000)
        val root = scan.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        fun tap(x: Float, y: Float) {
            root.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
            scan.onDrawFrame(null)
        }
        val done = (root.getChildAt(2) as ViewGroup).getChildAt(1)
        tap(500f, 1000f)
        tap(900f, 1000f)
        done.performClick()
        assertFalse(scan.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Контур некорректен"))
        tap(900f, 1400f)
        tap(500f, 1400f)
        done.performClick()
        assertTrue(scan.isFinishing)
        shadowOf(activity).receiveResult(started.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        // The stand-in's camera, 1.5 m up with a 60° view: these taps make a square of side 0.2·√3 m.
        val data = reply().getJSONObject("data")
        assertEquals(4, data.getJSONArray("points").length())
        assertEquals(0.12, data.getDouble("area"), 1e-4)
        assertEquals(0.8 * Math.sqrt(3.0), data.getDouble("perimeter"), 1e-4)
    }
}
