/*
 * Lets an activity pick one or several gallery images and turns each into a downscaled JPEG saved
 * in the app's files directory, returned with its Base64 text. openGallery stores the caller's
 * callback and launches one of two result launchers. Their result handlers gather the chosen URIs
 * and start a coroutine in the activity's lifecycle scope, which runs each URI through
 * compressAndSavePhoto and then hands the successful results to the callback. Both launchers are
 * registered in the constructor, so the picker must be created before the activity is started, and
 * only the latest callback is kept.
 */
package com.fentezo.app.manager

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manejo de selección de fotos desde la galería
 */
class PhotoPicker(private val activity: AppCompatActivity) {

    companion object {
        private const val TAG = "PhotoPicker"
        /**
         * Upper bound in pixels for the longer side of the saved image; images within it keep
         * their size.
         */
        private const val MAX_SIZE = 1200 // px
        private const val JPEG_QUALITY = 80
    }

    /**
     * One saved photo: size is the JPEG byte count, and base64 encodes those same bytes without
     * line breaks.
     */
    data class PhotoResult(
        val fileName: String,
        val filePath: String,
        val mimeType: String,
        val size: Int,
        val base64: String
    )

    /**
     * Shared by both launchers and the processing coroutines; each openGallery call replaces it,
     * so any later result goes to the latest caller.
     */
    private var callback: ((List<PhotoResult>) -> Unit)? = null

    // Launcher para selección de foto única
    private val singlePhotoLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A successful result without a data URI is treated like a cancellation and reports an
            // empty list.
            val uri = result.data?.data
            if (uri != null) {
                processPhoto(uri)
            } else {
                callback?.invoke(emptyList())
            }
        } else {
            callback?.invoke(emptyList())
        }
    }

    // Launcher para selección de múltiples fotos
    private val multiplePhotoLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uris = mutableListOf<Uri>()
            
            // Check if user selected multiple photos
            val clipData = result.data?.clipData
            // Several chosen images arrive as clip data; otherwise the single URI, if any, is
            // used. With neither, an empty list still goes to processing and the callback gets no
            // photos.
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    val uri = clipData.getItemAt(i).uri
                    uris.add(uri)
                }
            } else {
                // Single photo selected
                result.data?.data?.let { uris.add(it) }
            }
            
            processMultiplePhotos(uris)
        } else {
            callback?.invoke(emptyList())
        }
    }

    /**
     * Abre la galería para seleccionar una o múltiples fotos
     */
    fun openGallery(allowMultiple: Boolean = false, onResult: (List<PhotoResult>) -> Unit) {
        callback = onResult

        // Single selection uses ACTION_PICK on the external images collection; for multiple
        // selection the action is switched to ACTION_GET_CONTENT, keeping the image type.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
            // EXTRA_ALLOW_MULTIPLE is honoured by ACTION_GET_CONTENT, not by ACTION_PICK.
            if (allowMultiple) {
                action = Intent.ACTION_GET_CONTENT
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }

        if (allowMultiple) {
            multiplePhotoLauncher.launch(intent)
        } else {
            singlePhotoLauncher.launch(intent)
        }
    }

    /**
     * Procesa una foto seleccionada
     */
    private fun processPhoto(uri: Uri) {
        // The coroutine belongs to the activity lifecycle, so it is cancelled if the activity is
        // destroyed first.
        activity.lifecycleScope.launch {
            val result = compressAndSavePhoto(uri)
            // A failed decode or write yields null, which becomes an empty list here.
            callback?.invoke(listOfNotNull(result))
        }
    }

    /**
     * Procesa múltiples fotos seleccionadas
     */
    private fun processMultiplePhotos(uris: List<Uri>) {
        activity.lifecycleScope.launch {
            val results = mutableListOf<PhotoResult>()
            // Photos are processed one after another, and failures are dropped, so the list may be
            // shorter than the selection.
            for (uri in uris) {
                val result = compressAndSavePhoto(uri)
                if (result != null) {
                    results.add(result)
                }
            }
            callback?.invoke(results)
        }
    }

    /**
     * Comprime y guarda la foto en el storage privado de la app
     */
    private suspend fun compressAndSavePhoto(uri: Uri): PhotoResult? {
        // Decoding, compressing and writing run on the IO dispatcher; any exception is logged and
        // turned into null.
        return withContext(Dispatchers.IO) {
            try {
                // Cargar bitmap
                val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(activity.contentResolver, uri)
                    ImageDecoder.decodeBitmap(source)
                } else {
                    @Suppress("DEPRECATION")
                    MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)
                } ?: return@withContext null

                // Redimensionar si excede el tamaño máximo
                val resizedBitmap = if (bitmap.width > MAX_SIZE || bitmap.height > MAX_SIZE) {
                    // Scales by the longer side, keeping the aspect ratio: 4000×3000 gives ratio
                    // 0.3 and 1200×900; 800×1500 gives 0.8 and 640×1200.
                    val ratio = MAX_SIZE / maxOf(bitmap.width, bitmap.height).toFloat()
                    val width = (bitmap.width * ratio).toInt()
                    val height = (bitmap.height * ratio).toInt()
                    Bitmap.createScaledBitmap(bitmap, width, height, true)
                } else {
                    bitmap
                }

                // Comprimir a JPEG
                val outputStream = ByteArrayOutputStream()
                // The image is re-encoded as JPEG at quality 80 whatever its source format, which
                // is why mimeType is fixed below.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream)
                val byteArray = outputStream.toByteArray()

                // Guardar en storage privado
                val fileName = "photo_${System.currentTimeMillis()}.jpg"
                val file = File(activity.filesDir, fileName)

                // use closes the stream even if the write throws; the exception then reaches the
                // catch below.
                FileOutputStream(file).use { fos ->
                    fos.write(byteArray)
                }

                // Generar base64
                val base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP)

                PhotoResult(
                    fileName = fileName,
                    filePath = file.absolutePath,
                    mimeType = "image/jpeg",
                    size = byteArray.size,
                    base64 = base64
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error processing photo", e)
                null
            }
        }
    }
}
