package com.example.shared_permission.motion.ffmpeg.handle

import android.os.Handler
import android.util.Log
import org.bytedeco.ffmpeg.ffmpeg
import org.bytedeco.javacpp.Loader
import java.io.File

/**
 * Runs FFmpeg and reports to the handler: MSG_BEGIN as the command starts, MSG_FINISH once it has
 * ended, whether or not it succeeded.
 */
class FFmpegHandler(private val handler: Handler) {

    companion object {
        const val TAG = "FFmpegHandler"
        const val MSG_BEGIN = 9012
        const val MSG_FINISH = 1112
    }

    /**
     * Runs on the calling thread until FFmpeg has ended.
     */
    fun executeFFmpegCmd(commands: Array<String>) {
        handler.sendEmptyMessage(MSG_BEGIN)
        try {
            val program = Loader.load(ffmpeg::class.java)
            val builder = ProcessBuilder(listOf(program) + commands).redirectErrorStream(true)
            builder.environment()["LD_LIBRARY_PATH"] = File(program).parent
            val process = builder.start()
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) {
                Log.e(TAG, "FFmpeg failed: $output")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        handler.sendEmptyMessage(MSG_FINISH)
    }
}
