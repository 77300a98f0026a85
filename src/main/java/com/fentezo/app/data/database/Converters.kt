/*
 * Room stores Date columns as epoch milliseconds through these two converters, and null passes
 * through unchanged.
 */
package com.fentezo.app.data.database

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }
    
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
