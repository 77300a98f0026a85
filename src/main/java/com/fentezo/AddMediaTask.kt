/*
 * Inserts a single media item through the activity's DAO; run must be called from a coroutine.
 */
package com.fentezo

import com.fentezo.app.data.entity.MediaItem

//database tasks

class AddMediaTask(private val wai: WebAppInterface, private val item: MediaItem) {

    suspend fun run() {
        wai.activity.db.appDao().insertMediaItem(item)
    }
}
