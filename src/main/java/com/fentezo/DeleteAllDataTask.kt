package com.fentezo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteAllDataTask(private val wai: WebAppInterface) {

    /**
     * Database rows go first, then files, and the page is told last.
     */
    suspend fun run() {
        // 1. Чистим базу данных
        wai.activity.db.appDao().deleteAllUploadItems()
        wai.activity.db.appDao().deleteAllOperationItems()
        wai.activity.db.appDao().deleteAllMediaItems()
        wai.activity.db.appDao().deleteAllMessageUsers()
        wai.activity.db.appDao().deleteAllJSONData()
        wai.activity.db.appDao().deleteAllSearchResults()

        // 2. Удаляем файлы верхнего уровня в filesDir
        wai.activity.filesDir.listFiles()?.forEach { file ->
            file.delete()
        }

        // 3. Уведомляем WebView об успешном удалении всех данных
        withContext(Dispatchers.Main) {
            // Sent even if deletes failed; File.delete leaves non-empty directories such as tiles
            // in place.
            NotifyAllDataDeletedTask(wai).run()
        }
    }
}
