package com.fentezo.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * jsonData and dataBytes are both optional; timestamp defaults to creation time.
 */
@Entity(tableName = "json_data")
data class JSONData(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val type: String,
    val jsonData: String? = null,
    val dataBytes: ByteArray? = null,
    val timestamp: Date = Date()
)
