package com.fentezo

import org.json.JSONObject

/**
 * Calls the page's window.openSyncManager hook, if it exists, with the given payload.
 */
internal class ShowSyncManagerScript(private val wai: WebAppInterface, private val payload: JSONObject) {
    fun run() {
        // The payload's JSON text is spliced in directly as a JavaScript object literal.
        val js = "if(window.openSyncManager){window.openSyncManager($payload);}"
        wai.activity.webView.evaluateJavascript(js, null)
    }
}
