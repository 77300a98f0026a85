/*
 * Copies bundled ZIP archives from the app's assets into the Room database once, guarded by a
 * SharedPreferences flag. importInitialDataIfNeeded walks the fixed archive list in order and
 * hands each archive it finds to importZipFile. importZipFile parses every .json entry into a
 * JSONObject and stores it through saveJsonToDatabase, under a type taken from the entry name by
 * extractTypeFromFileName. Progress goes to the caller on the Main dispatcher before and after
 * each archive. The flag is set after the loop, and the summed entry count is returned as Success.
 */
package com.fentezo.app.manager

import android.content.Context
import android.util.Log
import com.fentezo.app.data.database.AppDatabase
import com.fentezo.app.data.entity.JSONData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.zip.ZipInputStream

class DataImporter(
    private val context: Context,
    private val database: AppDatabase
) {

    companion object {
        private const val TAG = "DataImporter"
        private const val PREFS_NAME = "app_prefs"
        /**
         * Only this key is read, so changing its string makes existing installs run the whole
         * import again.
         */
        private const val KEY_DATA_IMPORTED = "data_imported_v8"
    }

    // Прогресс импорта
    data class ImportProgress(
        val title: String,
        val subtitle: String,
        val progress: Float
    )

    // Результат импорта
    sealed class ImportResult {
        object AlreadyImported : ImportResult()
        data class Success(val importedCount: Int) : ImportResult()
        data class Failure(val error: Throwable) : ImportResult()
    }

    // Список ZIP-файлов с читаемыми названиями
    private val zipFiles = listOf(
        ZipInfo("latest_data_chemclass.zip", "Химические классы"),
        ZipInfo("latest_data_cultures.zip", "Культуры"),
        ZipInfo("latest_data_element.zip", "Элементы удобрений"),
        ZipInfo("latest_data_fertilisation.zip", "Удобрения"),
        ZipInfo("latest_data_group.zip", "Группы вредных объектов"),
        ZipInfo("latest_data_object.zip", "Вредные объекты"),
        ZipInfo("latest_data.zip", "Пестициды"),
        ZipInfo("latest_data_substance.zip", "Действующие вещества")
    )

    /**
     * fileName must equal a top-level asset name exactly, because presence is checked with
     * assets.list("").
     */
    data class ZipInfo(val fileName: String, val displayName: String)

    /**
     * Импорт ZIP из assets/ в БД (только при первом запуске)
     * @return ImportResult с информацией об импорте
     */
    suspend fun importInitialDataIfNeeded(
        onProgress: (ImportProgress) -> Unit = {}
    ): ImportResult = withContext(Dispatchers.IO) {

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Проверяем флаг импорта
        if (prefs.getBoolean(KEY_DATA_IMPORTED, false)) {
            // Every onProgress call is switched to Main, so the callback may touch UI while the
            // import itself runs on IO.
            withContext(Dispatchers.Main) {
                onProgress(
                    ImportProgress(
                        title = "✅ Данные уже загружены",
                        subtitle = "",
                        progress = 1f
                    )
                )
            }
            return@withContext ImportResult.AlreadyImported
        }

        var totalImported = 0
        val totalZips = zipFiles.size

        // List order fixes both the insert order and the progress sequence.
        zipFiles.forEachIndexed { index, zipInfo ->

            // Проверяем, может файл отсутствует в assets
            val exists = context.assets.list("")
                ?.contains(zipInfo.fileName) == true

            if (!exists) {
                Log.e(TAG, "ZIP не найден в assets: ${zipInfo.fileName}")
                // This acts as continue. A skipped archive still counts in totalZips, so the
                // progress fraction jumps over its share.
                return@forEachIndexed
            }

            // UI обновление
            withContext(Dispatchers.Main) {
                // With 8 archives, index 2 reports 2/8 = 0.25 before its import and 3/8 = 0.375
                // after it.
                onProgress(
                    ImportProgress(
                        title = "📂 ${zipInfo.displayName}",
                        subtitle = "Импорт...",
                        progress = index.toFloat() / totalZips
                    )
                )
            }

            // Never throws for a bad archive: errors are caught inside and the count so far comes
            // back.
            val imported = importZipFile(zipInfo.fileName)

            totalImported += imported

            withContext(Dispatchers.Main) {
                onProgress(
                    ImportProgress(
                        title = "📂 ${zipInfo.displayName}",
                        subtitle = "Загружено $imported записей",
                        progress = (index + 1).toFloat() / totalZips
                    )
                )
            }
        }

        // Помечаем импорт выполненным
        prefs.edit()
            .putBoolean(KEY_DATA_IMPORTED, true)
            .apply()

        // apply stores the flag in memory right away and writes it to disk asynchronously.
        withContext(Dispatchers.Main) {
            onProgress(
                ImportProgress(
                    title = "✅ Импорт завершён",
                    subtitle = "Всего загружено $totalImported записей",
                    progress = 1f
                )
            )
        }

        ImportResult.Success(totalImported)
    }

    /**
     * Импорт одного ZIP-файла
     * Возвращает количество импортированных JSON-файлов
     */
    private suspend fun importZipFile(zipFileName: String): Int {

        var zipInputStream: ZipInputStream? = null
        var importedCount = 0

        try {

            // Opening a missing asset throws into the catch below, giving 0.
            zipInputStream = ZipInputStream(context.assets.open(zipFileName))

            var entry = zipInputStream.nextEntry

            while (entry != null) {

                if (!entry.isDirectory && entry.name.endsWith(".json")) {

                    // Reads only the current entry, because the stream ends at the entry boundary.
                    // The whole entry is held in memory.
                    val content = zipInputStream.readBytes().toString(Charsets.UTF_8)

                    // The content must be a JSON object. An array or malformed text throws and
                    // ends this archive's loop.
                    val json = JSONObject(content)

                    // The type keeps any folder path, so "dir/pests.json" gives "dir/pests".
                    val type = extractTypeFromFileName(entry.name)

                    saveJsonToDatabase(json, type)

                    // Counted only after the insert returns, so the count matches the stored rows.
                    importedCount++
                }

                entry = zipInputStream.nextEntry
            }

        } catch (e: Exception) {

            // Rows inserted before the error stay in the database, and importedCount reflects
            // them.
            Log.e(TAG, "Ошибка распаковки $zipFileName", e)

        } finally {

            try {
                // Close errors are swallowed so the count is still returned.
                zipInputStream?.close()
            } catch (_: Exception) {
            }
        }

        return importedCount
    }

    /**
     * Сохраняем JSON в Room
     */
    private suspend fun saveJsonToDatabase(json: JSONObject, type: String) {

        // One row per entry. The object is serialized again with toString, so the original file
        // formatting is not kept.
        database.appDao().insertJSONData(
            JSONData(
                0L,
                type = type,
                jsonData = json.toString()
            )
        )

    }

    /**
     * Извлекает тип из имени файла
     */
    private fun extractTypeFromFileName(fileName: String): String {
        // Only the last ".json" is cut, so "a.json.json" becomes "a.json".
        return fileName.substringBeforeLast(".json")
    }
}
