/*
 * Row for media_items keyed by a caller-supplied itemId; it starts as 'pending', which the DAO's
 * pending query matches, and syncedAt stays null until a status update sets it.
 */
package com.fentezo.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "media_items")
data class MediaItem(
    @PrimaryKey
    val itemId: String,
    val id_type: Int = 0,
    val fileName: String = "",
    val fileNameLocal: String? = null,
    val itemIdRef: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val number: Int = 0,
    val syncedAt: Date? = null,
    val syncError: String? = null,
    val syncStatus: String? = "pending",
    val userNumber: Int = 0
)
