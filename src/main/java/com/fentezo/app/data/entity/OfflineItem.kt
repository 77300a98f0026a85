/*
 * Pairs a named piece of content with a timestamp, in a plain class with no Room annotations.
 */
package com.fentezo.app.data.entity

import java.util.Date

/**
 * timestamp defaults to the moment the object is built.
 */
data class OfflineItem(
    val name: String,
    val content: String,
    val timestamp: Date = Date()
)
