package com.example.shared_permission.motion

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object FileUtil {

    /**
     * Writes the stream to path, making its folders, and closes the stream.
     */
    fun writeFileFromInputStream(input: InputStream, path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        input.use { source ->
            FileOutputStream(file).use { source.copyTo(it) }
        }
    }

    fun deleteFiles(path: String) {
        File(path).delete()
    }
}
