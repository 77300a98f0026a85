/*
 * Reports a resync outcome to the page's resyncResult as an object literal.
 */
package com.fentezo

fun WebAppInterface.sendResyncResult(success: Boolean, itemId: String, type: String) {
    activity.webView.evaluateJavascript("resyncResult({success: $success, itemId: '$itemId', type: '$type'});", null)
}
