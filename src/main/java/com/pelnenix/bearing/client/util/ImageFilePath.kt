package com.pelnenix.bearing.client.util

import android.content.Context
import android.net.Uri

import com.pelnenix.util.CCLogger

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Caches content-URI images as files named by the URI hash in the app cache directory.
 */
object ImageFilePath {

    /**
     * Gets the corresponding path to a file from the given content:// URI
     *
     * @param selectedImage The content URI of a document picker image
     */
    @JvmStatic
    fun getPath(context: Context, selectedImage: Uri): String? {

        // Only IOException is caught. Other exceptions from the resolver reach the caller.
        try {
            // file in the cache directory
            val file = File(context.cacheDir, "${selectedImage.hashCode()}")

            // if the file exists then return the path
            if(file.exists()) {
                // A file already present is reused without checking whether the content behind the
                // URI has changed.
                return file.absolutePath
            }

            // openInputStream can return null. In that case an empty file is still created and its
            // path returned.
            val inputStream = context.contentResolver.openInputStream(selectedImage)
            copyToTempFile(inputStream, file)
            return file.absolutePath
        } catch (e: IOException) {
            // Returns null after logging. A partially written cache file is not deleted and would
            // be returned on the next call.
            CCLogger.error(BitmapTransformer::class.java.canonicalName, "error retrieving and/or copying image file")
        }
        return null
    }


    private fun copyToTempFile(inputStream: InputStream?, file: File) {
        // copy the image to the cache file; closes both streams
        var outputStream: OutputStream? = null
        try {
            outputStream = file.outputStream()
            inputStream?.copyTo(outputStream)
        } finally {
            outputStream?.close()
            // Both streams are closed even when the copy throws.
            inputStream?.close()
        }
    }
}
