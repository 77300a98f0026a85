/*
 * Calls the page's global function named requestId plus "_success" with the tile data URI,
 * building both as single-quoted JavaScript literals.
 */
package com.fentezo

// Отправка скачанного тайла обратно в WebView
class DeliverTileTask(
    private val requestId: String,
    private val dataUri: String,
    private val wai: WebAppInterface
) {
    fun run() {
        val js = "window[${jsString(requestId + "_success")}](${jsString(dataUri)})"
        wai.activity.webView.evaluateJavascript(js, null)
    }

    private fun jsString(value: String): String {
        val sb = StringBuilder("'")
        for (c in value) {
            if (c.isLetterOrDigit() && c.code < 128 || c in "_-+/=:;,.") sb.append(c)
            else sb.append(String.format("\\u%04x", c.code))
        }
        return sb.append("'").toString()
    }
}
