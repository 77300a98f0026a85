/*
 * Pushes a JSONData record into the WebView page: non-empty text goes to getJSONFromCoreData as
 * Base64, and a null record or empty text goes to getJSONFromCoreNotData for the type.
 */
package com.fentezo

import android.util.Base64
import android.util.Log
import com.fentezo.app.data.entity.JSONData

fun WebAppInterface.sendJsonData(jsonData: JSONData?, type: String) {
    jsonData?.let { data ->
        val content = data.jsonData ?: data.dataBytes?.toString(Charsets.UTF_8)
        // Text comes from jsonData, or from dataBytes decoded as UTF-8 when jsonData is null; an
        // empty string counts as no data.
        if (!content.isNullOrEmpty()) {
            // NO_WRAP keeps newlines out of the Base64 text, so it fits inside the single-quoted
            // JavaScript argument.
            val base64 = Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            Log.d("WebAppInterface", "📖 Sending data for type=$type (${base64.length} chars)")
            activity.webView.evaluateJavascript("if(typeof getJSONFromCoreData === 'function') getJSONFromCoreData('$type', '$base64'); else console.error('getJSONFromCoreData not defined');", null)
        } else {
            Log.d("WebAppInterface", "📖 Empty content for type=$type")
            activity.webView.evaluateJavascript("if(typeof getJSONFromCoreNotData === 'function') getJSONFromCoreNotData('$type');", null)
        }
    } ?: run {
        Log.d("WebAppInterface", "📖 No data found for type=$type")
        activity.webView.evaluateJavascript("if(typeof getJSONFromCoreNotData === 'function') getJSONFromCoreNotData('$type');", null)
    }
}
