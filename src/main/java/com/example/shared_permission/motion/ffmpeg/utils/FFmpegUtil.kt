package com.example.shared_permission.motion.ffmpeg.utils

object FFmpegUtil {

    /**
     * The FFmpeg arguments that join the audio files, in their order, into one MP3 at target.
     */
    fun concatAudio(files: List<String>, target: String): Array<String> {
        val command = arrayListOf("-y")
        files.forEach {
            command.add("-i")
            command.add(it)
        }
        val inputs = files.indices.joinToString("") { "[$it:a]" }
        command.addAll(listOf("-filter_complex", "${inputs}concat=n=${files.size}:v=0:a=1", "-c:a", "libmp3lame", target))
        return command.toTypedArray()
    }
}
