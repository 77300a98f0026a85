/*
 * Records microphone audio into an AAC file in app-private storage and hands it back as a Base64
 * string. startRecording creates a new file, configures and starts a MediaRecorder, and sets
 * isRecording. stopRecording must follow; it stops and releases the recorder, reads the file, and
 * passes its Base64 text and file name to the callback. The recorder, the file and the flag are
 * shared between the two calls. Any failure, or a stop with nothing recording, reports two empty
 * strings instead of throwing.
 */
package com.fentezo.app.manager

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.File

class AudioRecorder(private val context: Context) {
    
    companion object {
        private const val TAG = "AudioRecorder"
    }
    
    private var mediaRecorder: MediaRecorder? = null
    private var audioFile: File? = null
    private var isRecording = false
    
    fun startRecording() {
        // A second start while recording is ignored with only a warning, so the current file and
        // recorder stay in use.
        if (isRecording) {
            Log.w(TAG, "Already recording")
            return
        }
        
        try {
            // Create audio file
            audioFile = File(context.filesDir, "recording_${System.currentTimeMillis()}.m4a")
            
            // The MediaRecorder(Context) constructor exists from API 31 (S) on; older releases
            // need the deprecated no-argument constructor.
            mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            mediaRecorder?.apply {
                // MediaRecorder requires this order: source, then output format, then encoder and
                // its settings, then output file, and only then prepare() and start(). prepare()
                // throws if the order is broken.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(128000)
                setOutputFile(audioFile?.absolutePath)
                
                prepare()
                start()
            }
            
            // Set only after start() returns, so a failure in any step above leaves the flag
            // false.
            isRecording = true
            Log.d(TAG, "Recording started: ${audioFile?.absolutePath}")
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording", e)
            // Never started, so stopRecording below leaves it: it is released here.
            mediaRecorder?.release()
            mediaRecorder = null
            stopRecording(null)
        }
    }
    
    fun stopRecording(callback: ((String, String) -> Unit)?) {
        // With nothing recording, the callback still gets two empty strings, so a caller always
        // receives exactly one answer.
        if (!isRecording) {
            callback?.invoke("", "")
            return
        }
        
        try {
            // Released and reset even when stop() throws (a recording too short to keep), so the
            // microphone is freed and the next start records again.
            try {
                mediaRecorder?.stop()
            } finally {
                mediaRecorder?.release()
                mediaRecorder = null
                isRecording = false
            }
            
            // Read audio file and encode to base64
            audioFile?.let { file ->
                if (file.exists() && file.length() > 0) {
                    // The whole file is read into memory. Base64 grows it by 4/3, so 30,000 bytes
                    // become a 40,000-character string; NO_WRAP keeps it on a single line.
                    val audioBytes = file.readBytes()
                    val base64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
                    val fileName = file.name
                    
                    Log.d(TAG, "Recording stopped - file: $fileName, size: ${audioBytes.size} bytes")
                    callback?.invoke(base64, fileName)
                } else {
                    Log.e(TAG, "Audio file is empty or doesn't exist")
                    callback?.invoke("", "")
                }
            } ?: run {
                callback?.invoke("", "")
            }
            
        } catch (e: Exception) {
            // Failures reading or encoding the file land here after the recorder has already been
            // released above.
            Log.e(TAG, "Error stopping recording", e)
            callback?.invoke("", "")
        }
    }
    
    fun isRecording(): Boolean = isRecording
}
