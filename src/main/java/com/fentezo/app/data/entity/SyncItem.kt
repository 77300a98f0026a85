/*
 * Holds one item for syncing, with its JSON payload, type and sync state, in a plain class with no
 * Room annotations.
 */
package com.fentezo.app.data.entity

import java.util.Date

/**
 * Only itemId, type and jsonPayload are required; syncStatus defaults to "pending" and, unlike
 * MessageUser's, cannot be null.
 */
data class SyncItem(
    val itemId: String,
    val type: String,
    val syncStatus: String = "pending",
    val syncError: String? = null,
    val syncedAt: Date? = null,
    val jsonPayload: String,
    val idType: Int? = null,
    val userNumber: Int? = null,
    val number: Int? = null,
    val fileNameLocal: String? = null,
    val fieldName: String? = null,
    val title: String? = null,
    val date: String? = null
)
