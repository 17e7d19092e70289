/*
 * Plays two short game sound effects through one SoundPool that loads both samples from raw
 * resources when the object is built. The load listener sets a ready flag for each sample, and
 * each play method does nothing until its flag is set, so taps that come before loading finishes
 * make no sound.
 */
package com.lanvavia.jinmangxingqiu.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

import com.lanvavia.jinmangxingqiu.R

class SoundEffectPlayer(context: Context) {
    /**
     * Set only by the load listener, on a status of 0, and never reset.
     */
    private var clickReady = false
    private var coinReady = false

    /**
     * At most three effects can play at once in this pool.
     */
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    init {
        // 仅在对应音效加载成功（status == 0）后才允许播放。Attached before either load starts, so
        // a sample that loads at once still reports.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) {
                if (sampleId == clickSoundId) clickReady = true
                if (sampleId == coinSoundId) coinReady = true
            }
        }
    }

    private val clickSoundId = soundPool.load(context.applicationContext, R.raw.click, 1)
    private val coinSoundId = soundPool.load(context.applicationContext, R.raw.coin_claim, 1)

    fun playClick() {
        if (clickReady) {
            // Full volume on both channels, priority 1, loop 0 (play once) and normal rate 1f.
            soundPool.play(clickSoundId, 1f, 1f, 1, 0, 1f)
        }
    }

    fun playCoinClaim() {
        if (coinReady) {
            soundPool.play(coinSoundId, 1f, 1f, 1, 0, 1f)
        }
    }
}
