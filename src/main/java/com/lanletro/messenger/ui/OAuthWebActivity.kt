/*
 * Hosts a sign-in page in a full-screen WebView and turns the provider's redirect into an activity
 * result. onCreate builds the main WebView, a close button and the clients, and every navigation
 * in the main view passes through handle, which delivers callback URLs, lets ordinary web pages
 * load and drops other schemes. Pages that call window.open get a child WebView stacked on top
 * with its own close button. Each is tracked in popups, so the button, back, window.close() and
 * onDestroy all tear it down through removePopup. deliver pulls out the code or token and finishes
 * with RESULT_OK, while cancel and a failed parse finish with RESULT_CANCELED.
 */
package com.lanletro.messenger.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout

/**
 * Отдельное Activity для OAuth через WebView.
 *
 * Результат:
 *  - RESULT_OK + extras: provider, value, device_id, state
 *  - RESULT_CANCELED: пользователь нажал назад/закрыл
 */
class OAuthWebActivity : Activity() {

    /**
     * Nullable only so onBackPressed, handle and onDestroy can reach it; onCreate assigns it
     * before any other use.
     */
    private var webView: WebView? = null
    /** Активные popup-окна (window.open) — WebView → кнопка закрытия. */
    private val popups = LinkedHashMap<WebView, Button>()

    /**
     * Takes the popup out of the map first, so later back presses and onDestroy no longer see it,
     * then detaches the popup and its button from the layout and destroys the WebView; errors are
     * logged, not thrown.
     */
    private fun removePopup(popup: WebView) {
        val btn = popups.remove(popup)
        try {
            (popup.parent as? ViewGroup)?.removeView(popup)
            if (btn != null) {
                (btn.parent as? ViewGroup)?.removeView(btn)
            }
            popup.stopLoading()
            popup.destroy()
        } catch (t: Throwable) { Log.e(TAG, "removePopup failed", t) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a URL the activity closes before any result is set, which the caller receives as
        // RESULT_CANCELED.
        val url = intent.getStringExtra(EXTRA_URL) ?: run { finish(); return }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.statusBarColor = Color.parseColor("#12141C")
        window.navigationBarColor = Color.parseColor("#12141C")

        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#12141C")) }

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // Multiple-window support must be on for onCreateWindow below to be called when a page
            // uses window.open.
            settings.setSupportMultipleWindows(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.loadsImagesAutomatically = true
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            // The same desktop user agent is given to popups, so all windows of the flow present
            // one identity.
            settings.userAgentString = DESKTOP_UA
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.textZoom = 100
            settings.setSupportZoom(false)
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundColor(0xFFFFFFFF.toInt())
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are accepted per WebView, so each popup repeats this call for
            // itself.
            setAcceptThirdPartyCookies(webView!!, true)
        }

        root.addView(webView!!, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))

        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                Log.d(TAG, "console ${cm.messageLevel()} ${cm.message()} @${cm.sourceId()}:${cm.lineNumber()}")
                // Returning true marks the message as handled once it is copied to the log.
                return true
            }
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                // Окно из window.open: создаём дочерний WebView, кладём его в FrameLayout поверх
                // родительского и отдаём через транспорт — Android привяжет его к новому окну.
                val popup = WebView(this@OAuthWebActivity).apply {
                    // Popups run scripts and keep storage like the main view but cannot open
                    // further windows of their own.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.setSupportMultipleWindows(false)
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    settings.userAgentString = DESKTOP_UA
                    setBackgroundColor(0xFFFFFFFF.toInt())
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                }
                // Кнопка закрытия popup.
                val closeBtn = Button(this@OAuthWebActivity).apply {
                    text = "✕"
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 16f
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor("#CC000000"))
                    }
                    setOnClickListener { removePopup(popup) }
                }
                // 38 dp in pixels, e.g. 76 px at density 2.0; the 14 dp margins then become 28 px.
                val sz = (38 * resources.displayMetrics.density).toInt()
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val u = request?.url?.toString() ?: return false
                        // Popups only intercept callback URLs and hand them to deliver; every
                        // other URL, including non-web schemes, loads inside the popup, unlike
                        // handle in the main view.
                        if (u.startsWith("https://auth.example/api/v1/messenger/auth/oauth/") ||
                            u.startsWith("lanletro://")
                        ) {
                            this@OAuthWebActivity.deliver(u)
                            return true
                        }
                        return false
                    }

                    @Suppress("OVERRIDE_DEPRECATION")
                    override fun shouldOverrideUrlLoading(view: WebView?, u: String?): Boolean {
                        if (u == null) return false
                        if (u.startsWith("https://auth.example/api/v1/messenger/auth/oauth/") ||
                            u.startsWith("lanletro://")
                        ) {
                            this@OAuthWebActivity.deliver(u)
                            return true
                        }
                        return false
                    }

                    override fun onPageFinished(view: WebView?, u: String?) {
                        Log.d(TAG, "popup page finished: $u")
                    }
                }
                // window.close() из JS закрывает popup.
                popup.webChromeClient = object : WebChromeClient() {
                    override fun onCloseWindow(window: WebView?) {
                        this@OAuthWebActivity.removePopup(popup)
                    }
                }
                // Added after the main view and its close button, so the popup covers them, and
                // its own button, added next, sits on top.
                root.addView(popup, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ))
                // Кнопка закрытия поверх popup.
                val closeParams = FrameLayout.LayoutParams(sz, sz).apply {
                    gravity = Gravity.END or Gravity.TOP
                    topMargin = (14 * resources.displayMetrics.density).toInt()
                    rightMargin = (14 * resources.displayMetrics.density).toInt()
                }
                root.addView(closeBtn, closeParams)
                popups[popup] = closeBtn
                // Handing the popup to the transport and sending the message attaches it to the
                // new window; returning true tells WebView the window was created.
                val transport = (resultMsg?.obj as? WebView.WebViewTransport)
                transport?.webView = popup
                resultMsg?.sendToTarget()
                return true
            }

        }

        webView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Both overloads route through handle, so the same rules apply whichever one
                // WebView calls.
                return handle(request?.url?.toString() ?: return false)
            }
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, u: String?): Boolean {
                if (u == null) return false
                return handle(u)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Load errors are only logged; the page stays open and no result is set.
                Log.e(TAG, "webview error ${request?.url}: ${error?.description}")
            }
        }

        // Кнопка закрытия.
        val closeBtn = Button(this).apply {
            text = "✕"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 16f
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#CC000000"))
            }
            // Closes the whole flow, not just a popup, with RESULT_CANCELED.
            setOnClickListener { cancel() }
        }
        val sz = (38 * resources.displayMetrics.density).toInt()
        root.addView(closeBtn, FrameLayout.LayoutParams(sz, sz).apply {
            gravity = Gravity.END or Gravity.TOP
            topMargin = (14 * resources.displayMetrics.density).toInt()
            rightMargin = (14 * resources.displayMetrics.density).toInt()
        })

        setContentView(root)
        // The start URL is loaded only after all clients are attached, so its redirects already
        // pass through handle.
        webView!!.loadUrl(url)
    }

    /**
     * @return true если URL обработан — WebView не должен его загружать.
     */
    private fun handle(u: String): Boolean {
        // Наш server-side callback — матчим существующим маршрутом.
        if (u.startsWith("https://auth.example/api/v1/messenger/auth/oauth/") ||
            u.startsWith("lanletro://")
        ) {
            // Callback URLs are consumed here and never loaded; deliver decides whether the
            // activity finishes.
            deliver(u)
            return true
        }
        // Обычные web-ссылки (https/http/about) WebView отрисовывает сам.
        if (u.startsWith("http://", true) || u.startsWith("https://", true) || u.startsWith("about:", true)) {
            // False lets the WebView load the page itself.
            return false
        }
        // intent: → пробуем собрать http(s)-адрес из схемы в intent и открыть его в своём WebView.
        if (u.startsWith("intent:", true)) {
            try {
                // host is the text between intent: and #Intent, and scheme comes from the scheme=
                // entry before ;end; only an http or https scheme is rebuilt into a URL and loaded
                // here, and every intent: URL returns true.
                val host = u.removePrefix("intent:").substringBefore("#Intent")
                val rest = u.substringAfter("#Intent;", "")
                val scheme = rest.substringBefore(";end").split(";").firstOrNull { it.startsWith("scheme=") }
                    ?.removePrefix("scheme=") ?: ""
                if (scheme.startsWith("http", true)) {
                    webView?.loadUrl("${scheme.removeSuffix(":").removeSuffix("/")}:/${host.trimStart('/')}")
                    return true
                }
            } catch (t: Throwable) { Log.e(TAG, "intent parse failed", t) }
            // intent без http(s)-схемы — игнорируем.
            return true
        }
        // Прочие нативные схемы (whatsapp:// и т.п.) — игнорируем.
        Log.d(TAG, "blocked scheme: ${u.take(100)}")
        // Returning true keeps the WebView from trying to load a scheme it cannot show.
        return true
    }

    private fun deliver(u: String) {
        try {
            val parsed = Uri.parse(u)
            val provider = if (parsed.path?.contains("yandex") == true) "yandex" else "vk"
            val code = parsed.getQueryParameter("code")
                ?: parsed.getQueryParameter("access_token")
                ?: parsed.fragment?.let { f ->
                    f.substringAfter("access_token=", "").substringBefore("&").takeIf { it.isNotBlank() }
                }
            // A URL with no code or token is dropped: the activity stays open and the WebView does
            // not load it.
            if (code == null) return
            setResult(RESULT_OK, Intent().apply {
                putExtra(RESULT_PROVIDER, provider)
                putExtra(RESULT_VALUE, code)
                // The result key names double as the query parameter names read from the callback,
                // and absent ones become empty strings.
                putExtra(RESULT_DEVICE_ID, parsed.getQueryParameter(RESULT_DEVICE_ID) ?: "")
                putExtra(RESULT_STATE, parsed.getQueryParameter(RESULT_STATE) ?: "")
            })
            finish()
        } catch (t: Throwable) {
            Log.e(TAG, "deliver failed", t)
            // A parse failure ends the flow as a cancellation instead of leaving the screen open.
            cancel()
        }
    }

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While any popup is open, back closes the newest one, which is on top, instead of navigating
        // the main page.
        val topPopup = popups.keys.lastOrNull()
        if (topPopup != null) {
            removePopup(topPopup)
            return
        }
        // Back walks the main page's history first and cancels only once there is nothing left to
        // go back to.
        if (webView?.canGoBack() == true) webView?.goBack() else cancel()
    }

    override fun onDestroy() {
        // Keys are copied to a list because removePopup removes entries from the map while this
        // loop runs.
        try { popups.keys.toList().forEach { removePopup(it) }; webView?.stopLoading(); webView?.destroy() } catch (_: Throwable) {}
        super.onDestroy()
    }

    companion object {
        /**
         * Extras key under which the caller passes the start URL.
         */
        const val EXTRA_URL = "url"
        const val RESULT_PROVIDER = "provider"
        /**
         * Holds the authorization code or access token found by deliver.
         */
        const val RESULT_VALUE = "value"
        const val RESULT_DEVICE_ID = "device_id"
        const val RESULT_STATE = "state"
        private const val TAG = "OAuthWebActivity"
        private const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    }
}
