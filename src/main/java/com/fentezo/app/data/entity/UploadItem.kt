/*
 * Defines the Room table "upload_items", where each row holds one item's field and coordinate data
 * plus its sync state; syncStatus starts as "pending", and syncedAt and syncError are empty until
 * set.
 */
package com.fentezo.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Rows are keyed by the itemId string, so a second row with the same itemId clashes with the
 * first; Room needs a TypeConverter to store the Date field.
 */
@Entity(tableName = "upload_items")
data class UploadItem(
    @PrimaryKey
    val itemId: String,
    val categoriy: Int = 1,
    val date: String? = null,
    val dateStop: String? = null,
    val desc: String? = null,
    val endCoordinate: Double = 0.0,
    val fieldName: String? = null,
    val fileNames: String? = null,
    val hummingField: Int = 0,
    val id: Int = 0,
    val idField: Int = 0,
    val id_type: String? = null,
    val nameVariant: String? = null,
    val number: Int = 0,
    val parameters: String? = null,
    val problems: String? = null,
    val sortField: String? = null,
    val startCoordinate: Double = 0.0,
    val stop: String? = null,
    val tempField: Int = 0,
    val type: String? = null,
    val userId: Int = 0,
    val syncedAt: Date? = null,
    val syncError: String? = null,
    val syncStatus: String? = "pending"
)
