/*
 * Shows a long toast with the download error code, so run must be called on the main thread.
 */
package com.fentezo

import android.widget.Toast

class ShowDownloadErrorTask(private val wai: WebAppInterface, private val code: Int) {
    fun run() {
        Toast.makeText(wai.activity, "Ошибка загрузки: $code", Toast.LENGTH_LONG).show()
    }
}
