package com.example.meintv

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer

/**
 * Shifts the sound against the picture by [offsetMs] (AppSettings.audioSyncOffsetMs, ±1000): a
 * positive offset plays the sound later by putting that much silence in front of it, a negative
 * one earlier by dropping that much of its start. Both happen again after every flush (start and
 * seek). At 0 ms the processor stays inactive and passes the sound through.
 */
class AudioSyncProcessor(private val offsetMs: Int) : BaseAudioProcessor() {
    private var silenceBytes = 0
    private var dropBytes = 0

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (offsetMs == 0) return AudioProcessor.AudioFormat.NOT_SET
        // Zero bytes are silence in the 16-bit, 24-bit, 32-bit and float PCM formats.
        if (inputAudioFormat.encoding !in setOf(
                C.ENCODING_PCM_16BIT, C.ENCODING_PCM_24BIT, C.ENCODING_PCM_32BIT, C.ENCODING_PCM_FLOAT
            )
        ) throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (dropBytes > 0) {
            val skip = minOf(dropBytes, inputBuffer.remaining())
            inputBuffer.position(inputBuffer.position() + skip)
            dropBytes -= skip
        }
        if (!inputBuffer.hasRemaining() && silenceBytes == 0) return
        val output = replaceOutputBuffer(silenceBytes + inputBuffer.remaining())
        repeat(silenceBytes) { output.put(0) }
        silenceBytes = 0
        output.put(inputBuffer)
        output.flip()
    }

    override fun onFlush() {
        val frames = inputAudioFormat.sampleRate.toLong() * kotlin.math.abs(offsetMs) / 1000
        val bytes = (frames * inputAudioFormat.bytesPerFrame).toInt()
        silenceBytes = if (offsetMs > 0) bytes else 0
        dropBytes = if (offsetMs < 0) bytes else 0
    }

    override fun onReset() {
        silenceBytes = 0
        dropBytes = 0
    }
}
