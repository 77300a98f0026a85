/*
 * Calls the page's receivePendingSync with the array's JSON text inlined as a literal.
 */
package com.fentezo

import org.json.JSONArray

fun WebAppInterface.sendPendingSync(jsonArray: JSONArray) {
    activity.webView.evaluateJavascript("receivePendingSync($jsonArray);", null)
}
