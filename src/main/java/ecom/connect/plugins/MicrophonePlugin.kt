/*
 * Records microphone audio to a cache file with MediaRecorder and reports the file path and
 * elapsed seconds. The current Recording sits in activeRecording between startRecording and
 * stopRecording.
 */
package ecom.connect.plugins

import android.media.MediaRecorder
import ecom.connect.async
import ecom.connect.asyncNoReturn
import ecom.connect.unitybridge.PluginBase
import ecom.connect.unitybridge.UnityBridge
import ecom.connect.unitybridge.protobuf.NativePluginMessages.AudioRecording
import java.io.IOException
import java.util.Date

class MicrophonePlugin : PluginBase() {
    var activeRecording: Recording? = null;

    fun startRecording(filePath: String): Long = asyncNoReturn {
        assert(activeRecording == null);
        activeRecording = Recording()
    }

    fun stopRecording(): Long = async {
        // Throws if no recording is active; the field is cleared before stop, so a failing stop
        // does not block a later start.
        val recording = activeRecording!!
        activeRecording = null
        recording.stop()

        AudioRecording.newBuilder()
            .setFilepath(recording.outputFilePath)
            .setDurationInSeconds(recording.durationInSeconds().toInt())
            .build()
    }

    class Recording @Throws(IOException::class) constructor() {
        val outputFilePath: String =
            "${UnityBridge.getContext().cacheDir}/audio_recording_${Date().time}"
        private val startDate = Date()
        private val mediaRecorder: MediaRecorder = MediaRecorder()

        /**
         * MediaRecorder requires this order: source, format, encoder, output file, prepare, start.
         */
        init {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB)
            mediaRecorder.setOutputFile(outputFilePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        }

        fun stop() {
            mediaRecorder.stop()
            mediaRecorder.reset()
            mediaRecorder.release()
        }

        /**
         * Whole seconds, truncated: 2999 ms gives 2.
         */
        fun durationInSeconds(): Long = (Date().time - startDate.time) / 1000
    }
}
