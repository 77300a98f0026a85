/*
 * Opens tempFile in an external app through a chooser, passing it as a FileProvider content URI
 * with read permission granted.
 */
package com.fentezo

import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

// Открывает файл внешним приложением через FileProvider
class OpenFileTask(
    private val wai: WebAppInterface,
    private val tempFile: File,
    private val fileName: String
) {
        fun run() {
    // getUriForFile throws IllegalArgumentException unless the authority names a declared provider
    // and tempFile lies under one of its configured paths.
    val fileUri = FileProvider.getUriForFile(
    wai.activity,
    "${wai.activity.packageName}.fileprovider",
    tempFile
    )
    val intent = Intent(Intent.ACTION_VIEW).apply {
    // The MIME type comes from fileName, not from tempFile's own name.
    setDataAndType(fileUri, wai.getMimeType(fileName))
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    val chooser = Intent.createChooser(intent, "Открыть файл")
    wai.activity.startActivity(chooser)

        }
}
