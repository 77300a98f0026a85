/*
 * Caches a search hit as a Room row in the search_results table.
 */
package com.fentezo.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * name is the primary key, so two hits with the same name map to one row; lastUpdated defaults to
 * creation time.
 */
@Entity(tableName = "search_results")
data class SearchResult(
    @PrimaryKey
    val name: String,
    val type: String,
    val url: String,
    val lastUpdated: Date = Date()
)
