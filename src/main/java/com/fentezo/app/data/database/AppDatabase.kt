package com.fentezo.app.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.fentezo.app.data.dao.AppDao
import com.fentezo.app.data.entity.Item
import com.fentezo.app.data.entity.JSONData
import com.fentezo.app.data.entity.MediaItem
import com.fentezo.app.data.entity.MessageUser
import com.fentezo.app.data.entity.OperationItem
import com.fentezo.app.data.entity.SearchResult
import com.fentezo.app.data.entity.UploadItem

/**
 * Any entity schema change needs a version bump, or Room fails to open the database.
 */
@Database(
    entities = [Item::class, SearchResult::class, JSONData::class, UploadItem::class, MessageUser::class, MediaItem::class, OperationItem::class],
    version = 4,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao
    
    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null
        
        fun getDatabase(context: Context): AppDatabase {
            // Once an instance is published, the volatile read skips the lock.
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity. Because
                // migration is destructive, any version change drops all stored rows.
                // Checked again under the lock, so two first callers share one instance.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "fentezo_database"
                )
                    .fallbackToDestructiveMigration() // Permite recriar o banco quando a versão mudar
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
