/*
 * Calls the page's receiveSyncedItems with the array's JSON text inlined as a literal.
 */
package com.fentezo

import org.json.JSONArray

fun WebAppInterface.sendSyncedItems(jsonArray: JSONArray) {
    activity.webView.evaluateJavascript("receiveSyncedItems($jsonArray);", null)
}
