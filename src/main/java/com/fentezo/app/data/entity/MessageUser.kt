/*
 * Stores a chat message as a Room row in the message_users table, together with its sync status,
 * error and time.
 */
package com.fentezo.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * itemId is the primary key, so each row needs a distinct value; new rows default to a "pending"
 * status with null syncedAt and syncError.
 */
@Entity(tableName = "message_users")
data class MessageUser(
    @PrimaryKey
    val itemId: String,
    val id_type: Int = 0,
    val idChat: Int = 0,
    val idSendTo: Int = 0,
    val message: String = "",
    val syncedAt: Date? = null,
    val syncError: String? = null,
    val syncStatus: String? = "pending", // default for sync
    val user: Int = 0
)
