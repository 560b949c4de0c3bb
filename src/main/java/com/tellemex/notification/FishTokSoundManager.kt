package com.tellemex.notification

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator

/**
 * Ringing for incoming and outgoing calls and short tones for messages and call events.
 * Silent while sounds are turned off in the settings.
 */
object FishTokSoundManager {
    @Volatile
    private var soundEnabled = true
    private var ringtone: Ringtone? = null

    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
        if (!enabled) stopRinging()
    }

    fun startRinging(context: Context) {
        if (!soundEnabled) return
        stopRinging()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
            isLooping = true
            runCatching { play() }
        }
    }

    fun stopRinging() {
        ringtone?.let { runCatching { it.stop() } }
        ringtone = null
    }

    fun playMessageNotificationSound(context: Context, isIncoming: Boolean) {
        playTone(if (isIncoming) ToneGenerator.TONE_PROP_BEEP2 else ToneGenerator.TONE_PROP_BEEP)
    }

    fun playCallConnectedSound(context: Context) {
        stopRinging()
        playTone(ToneGenerator.TONE_PROP_ACK)
    }

    fun playCallEndedSound(context: Context) {
        stopRinging()
        playTone(ToneGenerator.TONE_PROP_NACK)
    }

    // A device without a free audio stream refuses the generator; the tone is then skipped.
    private fun playTone(tone: Int) {
        if (!soundEnabled) return
        runCatching {
            val generator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            generator.startTone(tone, 200)
        }
    }
}
