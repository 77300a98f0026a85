package com.fentezo.app.data.entity

import java.util.Date

/**
 * lastUpdated defaults to when this object is built unless given.
 */
data class SearchResult(
    val name: String,
    val type: String,
    val url: String,
    val lastUpdated: Date = Date()
)
