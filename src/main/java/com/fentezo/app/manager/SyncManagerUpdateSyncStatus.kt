/*
 * Records the outcome of one sync attempt in the matching table, picking the DAO update by type
 * string. Success stores "synced" with the current time, and failure stores "failed" with a null
 * date. In both cases the error text is passed through as given.
 */
package com.fentezo.app.manager

import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Обновление статуса синхронизации в БД
 */
suspend fun SyncManager.updateSyncStatus(
    type: String,
    itemId: String,
    success: Boolean,
    error: String?
): Unit = withContext(Dispatchers.IO) {
    // The when has no else branch, so an unrecognised type writes nothing and returns normally.
    when (type) {
        "uploadItem" -> database.appDao().updateUploadItemStatus(
            itemId,
            if (success) "synced" else "failed",
            if (success) Date() else null,
            error
        )
        "messageItem" -> database.appDao().updateMessageUserStatus(
            itemId,
            if (success) "synced" else "failed",
            if (success) Date() else null,
            error
        )
        "operationItem" -> database.appDao().updateOperationItemStatus(
            itemId,
            if (success) "synced" else "failed",
            if (success) Date() else null,
            error
        )
        "mediaItem" -> database.appDao().updateMediaItemStatus(
            itemId,
            if (success) "synced" else "failed",
            if (success) Date() else null,
            error
        )
    }
}
