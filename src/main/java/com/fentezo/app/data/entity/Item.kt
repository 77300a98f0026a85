/*
 * Row for the items table; an id of 0 lets the database assign the key on insert.
 */
package com.fentezo.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "items")
data class Item(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    var content: String,
    var timestamp: Date,
    var isCompressed: Boolean = false
)
