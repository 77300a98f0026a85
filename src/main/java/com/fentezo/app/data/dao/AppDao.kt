/*
 * Declares Room's suspend queries over seven tables, and Room runs each one on its own executor.
 * The four sync tables (upload_items, message_users, media_items, operation_items) follow one
 * cycle. A row is inserted, read back while its syncStatus is 'pending', marked by itemId through
 * the matching update*Status call, and purged once it is 'synced' and older than a cutoff. Every
 * insert uses REPLACE, so a row with an existing primary key is overwritten instead of failing.
 */
package com.fentezo.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fentezo.app.data.entity.Item
import com.fentezo.app.data.entity.JSONData
import com.fentezo.app.data.entity.MediaItem
import com.fentezo.app.data.entity.MessageUser
import com.fentezo.app.data.entity.OperationItem
import com.fentezo.app.data.entity.SearchResult
import com.fentezo.app.data.entity.UploadItem
import java.util.Date

@Dao
interface AppDao {
    /**
     * Exact match on the name column, which returns null when nothing matches; because name is not
     * the key, one of several same-named rows may come back.
     */
    @Query("SELECT * FROM items WHERE name = :url LIMIT 1")
    suspend fun getItemByName(url: String): Item?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItem(item: Item)
    
    /**
     * Finds the row by its id key and overwrites every column; an id with no stored row changes
     * nothing.
     */
    @Update
    suspend fun updateItem(item: Item)
    
    /**
     * Matches names containing the query anywhere; % and _ in the query act as wildcards, and an
     * empty query matches every row.
     */
    @Query("SELECT * FROM search_results WHERE name LIKE '%' || :query || '%'")
    suspend fun searchResults(query: String): List<SearchResult>
    
    /**
     * With no ORDER BY, which row comes back is unspecified.
     */
    @Query("SELECT * FROM search_results LIMIT 1")
    suspend fun getFirstSearchResult(): SearchResult?
    
    @Query("DELETE FROM search_results")
    suspend fun deleteAllSearchResults()
    
    /**
     * Inserts the whole list in one call; a row that collides with an existing key replaces it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSearchResults(results: List<SearchResult>)
    
    /**
     * Newest timestamp first; an unknown type yields an empty list.
     */
    @Query("SELECT * FROM json_data WHERE type = :type ORDER BY timestamp DESC")
    suspend fun getJSONByType(type: String): List<JSONData>
    
    /**
     * With the default id of 0, Room assigns a fresh key, so REPLACE only overwrites when the
     * caller passes an id that already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertJSONData(data: JSONData)
    
    @Query("DELETE FROM json_data WHERE type = :type")
    suspend fun deleteJSONByType(type: String)
    
    @Query("DELETE FROM json_data")
    suspend fun deleteAllJSONData()
    
    // UploadItem operations
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUploadItem(item: UploadItem)
    
    /**
     * Newest insertion first: REPLACE deletes and reinserts a row, so inserting an itemId again
     * gives it a new rowid and moves it to the front.
     */
    @Query("SELECT * FROM upload_items WHERE syncStatus = 'pending' ORDER BY rowid DESC")
    suspend fun getPendingUploadItems(): List<UploadItem>
    
    @Query("SELECT * FROM upload_items WHERE itemId = :itemId LIMIT 1")
    suspend fun getUploadItemById(itemId: String): UploadItem?
    
    @Query("UPDATE upload_items SET syncStatus = :status, syncedAt = :syncedAt, syncError = :error WHERE itemId = :itemId")
    suspend fun updateUploadItemStatus(itemId: String, status: String, syncedAt: Date?, error: String?)
    
    /**
     * Removes only rows that are both 'synced' and stamped before the cutoff; a synced row with a
     * null syncedAt fails the comparison and stays. Example: a cutoff of 1,000 ms deletes a row
     * synced at 999 but keeps one synced at 1,000.
     */
    @Query("DELETE FROM upload_items WHERE syncStatus = 'synced' AND syncedAt < :date")
    suspend fun deleteSyncedUploadItemsBefore(date: Date)
    
    @Query("DELETE FROM upload_items")
    suspend fun deleteAllUploadItems()
    
    @Query("SELECT * FROM upload_items ORDER BY rowid DESC")
    suspend fun getSyncedUploadItems(): List<UploadItem>
    
    @Query("DELETE FROM upload_items WHERE syncStatus = 'synced' AND syncedAt < :date")
    suspend fun deleteOldSyncedUploadItems(date: Date)
    
    // MessageUser operations
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessageUser(item: MessageUser)
    
    @Query("SELECT * FROM message_users")
    suspend fun getSyncedMessageUsers(): List<MessageUser>
    
    @Query("SELECT * FROM message_users WHERE syncStatus = 'pending' ORDER BY rowid DESC")
    suspend fun getPendingMessageUsers(): List<MessageUser>
    
    @Query("SELECT * FROM message_users WHERE itemId = :itemId LIMIT 1")
    suspend fun getMessageUserById(itemId: String): MessageUser?
    
    @Query("UPDATE message_users SET syncStatus = :status, syncedAt = :syncedAt, syncError = :error WHERE itemId = :itemId")
    suspend fun updateMessageUserStatus(itemId: String, status: String, syncedAt: Date?, error: String?)
    
    /**
     * Same cutoff rule as for uploads: rows whose syncedAt is null survive.
     */
    @Query("DELETE FROM message_users WHERE syncStatus = 'synced' AND syncedAt < :date")
    suspend fun deleteSyncedMessageUsersBefore(date: Date)
    
    @Query("DELETE FROM message_users WHERE syncStatus = 'synced' AND syncedAt < :date")
    suspend fun deleteOldSyncedMessageUsers(date: Date)
    
    @Query("DELETE FROM message_users")
    suspend fun deleteAllMessageUsers()
    
    /**
     * Overwrites every column of the row that shares this item's primary key.
     */
    @Update
    suspend fun updateMessageUser(item: MessageUser)
    
    // MediaItem operations
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMediaItem(item: MediaItem)
    
    @Query("SELECT * FROM media_items")
    suspend fun getSyncedMediaItems(): List<MediaItem>
    
    /**
     * Ordered by the number column, highest first, rather than by insertion order; ties come back
     * in unspecified order.
     */
    @Query("SELECT * FROM media_items WHERE syncStatus = 'pending' ORDER BY number DESC")
    suspend fun getPendingMediaItems(): List<MediaItem>
    
    /**
     * itemId is the primary key, so at most one row matches; returns null when it is absent.
     */
    @Query("SELECT * FROM media_items WHERE itemId = :itemId LIMIT 1")
    suspend fun getMediaItemById(itemId: String): MediaItem?
    
    @Query("UPDATE media_items SET syncStatus = :status, syncedAt = :syncedAt, syncError = :error WHERE itemId = :itemId")
    suspend fun updateMediaItemStatus(itemId: String, status: String, syncedAt: Date?, error: String?)
    
    @Query("DELETE FROM media_items WHERE syncStatus = 'synced' AND syncedAt < :date")
    suspend fun deleteSyncedMediaItemsBefore(date: Date)
    
    @Query("DELETE FROM media_items WHERE syncStatus = 'synced' AND syncedAt < :date")
    suspend fun deleteOldSyncedMediaItems(date: Date)
    
    @Query("DELETE FROM media_items")
    suspend fun deleteAllMediaItems()
    
    /**
     * Matches on itemId and writes every column, so an object built fresh with defaults writes
     * syncStatus 'pending' and a null syncedAt.
     */
    @Update
    suspend fun updateMediaItem(item: MediaItem)
    
    // OperationItem operations
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOperationItem(item: OperationItem)
    
    @Query("SELECT * FROM operation_items")
    suspend fun getSyncedOperationItems(): List<OperationItem>
    
    /**
     * Pending operations come back newest rowid first, as uploads do.
     */
    @Query("SELECT * FROM operation_items WHERE syncStatus = 'pending' ORDER BY rowid DESC")
    suspend fun getPendingOperationItems(): List<OperationItem>
    
    @Query("SELECT * FROM operation_items WHERE itemId = :itemId LIMIT 1")
    suspend fun getOperationItemById(itemId: String): OperationItem?
    
    @Query("UPDATE operation_items SET syncStatus = :status, syncedAt = :syncedAt, syncError = :error WHERE itemId = :itemId")
    suspend fun updateOperationItemStatus(itemId: String, status: String, syncedAt: Date?, error: String?)
    
    /**
     * Same synced-and-older rule; rows with a null syncedAt are kept.
     */
    @Query("DELETE FROM operation_items WHERE syncStatus = 'synced' AND syncedAt < :date")
    suspend fun deleteSyncedOperationItemsBefore(date: Date)
    
    @Query("DELETE FROM operation_items WHERE syncStatus = 'synced' AND syncedAt < :date")
    suspend fun deleteOldSyncedOperationItems(date: Date)
    
    @Query("DELETE FROM operation_items")
    suspend fun deleteAllOperationItems()
    
    @Update
    suspend fun updateOperationItem(item: OperationItem)
}
