/*
 * Sends search results to the page: displayResults gets a JSON array plus the quoted data string,
 * or searchResultsNew runs when there is nothing to show.
 */
package com.fentezo

import com.fentezo.app.data.entity.SearchResult
import org.json.JSONArray
import org.json.JSONObject

fun WebAppInterface.sendSearchResults(results: List<SearchResult>, hasValidData: Boolean, data: String) {
    // Empty results still go to displayResults when hasValidData is true.
    if (results.isEmpty() && !hasValidData) {
        activity.webView.evaluateJavascript("searchResultsNew();", null)
    } else {
        val jsonArray = JSONArray()
        for (result in results) {
            val jsonObject = JSONObject().apply {
                put("name", result.name)
                put("type", result.type)
                put("url", result.url)
                // Timestamps pass through activity.formatISO8601 before they are sent.
                put("lastUpdated", activity.formatISO8601(result.lastUpdated))
            }
            jsonArray.put(jsonObject)
        }
        // The text is passed as an escaped JS string literal
        activity.webView.evaluateJavascript("displayResults($jsonArray, ${JSONObject.quote(data)});", null)
    }
}
