/*
 * Calls oldSyncedCleaned() in the WebView page and ignores its result, so run belongs on the main
 * thread.
 */
package com.fentezo

class CleanOldSyncedTask(private val wai: WebAppInterface) {
        fun run() {
                wai.activity.webView.evaluateJavascript("oldSyncedCleaned();", null)
        }
}
