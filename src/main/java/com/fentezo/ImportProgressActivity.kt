/*
 * Runs the initial data import behind a progress screen, then sends the user on to the main
 * screen. onCreate binds the views and opens the database, then starts the import in a coroutine
 * tied to this activity's lifecycle. Each progress report from DataImporter is turned into a
 * percentage and a category label and written to the views. The import result then chooses the
 * next screen or an error dialog. The views and database must be set before startImport runs,
 * because the progress callback and the importer use them.
 */
package com.fentezo

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fentezo.app.data.database.AppDatabase
import com.fentezo.app.manager.DataImporter
import kotlinx.coroutines.launch

/**
 * Экран прогресса импорта данных
 */
class ImportProgressActivity : AppCompatActivity() {
    
    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvPercent: TextView
    private lateinit var tvCategory: TextView
    
    private lateinit var db: AppDatabase
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_progress)
        
        tvTitle = findViewById(R.id.tvTitle)
        tvSubtitle = findViewById(R.id.tvSubtitle)
        progressBar = findViewById(R.id.progressBar)
        tvPercent = findViewById(R.id.tvPercent)
        tvCategory = findViewById(R.id.tvCategory)
        
        // Assigned before startImport because the importer is built from this field.
        db = AppDatabase.getDatabase(this)
        
        // Начать импорт если нужно
        startImport()
    }
    
    private fun startImport() {
        lifecycleScope.launch {
            val dataImporter = DataImporter(this@ImportProgressActivity, db)
            
            // Progress is treated as a fraction and truncated, so 0.375 becomes 37 and 0.999
            // becomes 99.
            val result = dataImporter.importInitialDataIfNeeded { progress ->
                updateProgressUI(
                    title = progress.title,
                    subtitle = progress.subtitle,
                    progressPercent = (progress.progress * 100).toInt(),
                    category = extractCategoryFromTitle(progress.title)
                )
            }
            
            when (result) {
                is DataImporter.ImportResult.Success -> {
                    // Импорт завершён успешно, закрываем экран
                    val intent = Intent(this@ImportProgressActivity, MainActivity::class.java)
                    // Clearing the task means Back from the main screen cannot return to this
                    // progress screen.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
                is DataImporter.ImportResult.AlreadyImported -> {
                    // Данные уже импортированы
                    val intent = Intent(this@ImportProgressActivity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
                is DataImporter.ImportResult.Failure -> {
                    // A fixed message is used when the exception carries no message.
                    showErrorAndFinish(result.error.message ?: "Ошибка импорта данных")
                }
            }
        }
    }
    
    private fun updateProgressUI(
        title: String,
        subtitle: String,
        progressPercent: Int,
        category: String
    ) {
        tvTitle.text = title
        tvSubtitle.text = subtitle
        progressBar.progress = progressPercent
        tvPercent.text = "$progressPercent%"
        // An empty category leaves the previous category text on screen instead of blanking it.
        if (category.isNotEmpty()) {
            tvCategory.text = category
        }
    }
    
    /**
     * Removes each listed symbol together with any whitespace after it, then trims. A title made
     * only of a symbol becomes empty, which updateProgressUI ignores.
     */
    private fun extractCategoryFromTitle(title: String): String {
        // Извлекаем название категории из заголовка
        // Пример: "📂 Справочники" -> "Справочники"
        return title.replace(Regex("[📂✅❌📦]\\s*"), "").trim()
    }
    
    private fun showErrorAndFinish(message: String) {
        // The dialog cannot be cancelled, so the only way out is the button. The button calls
        // finishAffinity, which closes this activity and the ones below it in the task.
        AlertDialog.Builder(this)
            .setTitle("Ошибка импорта")
            .setMessage("$message\n\nПожалуйста, переустановите приложение или свяжитесь с поддержкой.")
            .setPositiveButton("Закрыть") { _, _ ->
                finishAffinity()
            }
            .setCancelable(false)
            .show()
    }
}
