/*
 * Keeps a set of AudioPlayable instances that are currently playing, so that starting one can stop
 * the rest. addPlayingAndStopOthers calls stopAll before adding. stopPlaying both stops a playable
 * and drops it from the set. Each change logs the set's contents.
 */
package app.audio

import logging.Logger
import java.util.HashSet

class PlayingAudioManager {
    /**
     * Set semantics keep one entry for a playable added twice, with membership decided by
     * AudioPlayable's equals and hashCode.
     */
    private val playing: HashSet<AudioPlayable> = HashSet()
    
    private fun addPlaying(audioPlayable: AudioPlayable) {
        Logger.debug(TAG, "addPlaying: adding $audioPlayable")
        playing.add(audioPlayable)
        Logger.debug(TAG, toString())
    }

    fun addPlayingAndStopOthers(audioPlayable: AudioPlayable) {
        Logger.debug(TAG, "addPlayingAndStopOthers: adding $audioPlayable")
        stopAll()
        addPlaying(audioPlayable)
    }

    fun removePlaying(audioPlayable: AudioPlayable) {
        Logger.debug(TAG, "removePlaying: removing $audioPlayable")
        playing.remove(audioPlayable)
        Logger.debug(TAG, toString())
    }

    fun stopAll() {
        playing.forEach { stopPlaying(it) }
        Logger.debug(TAG, toString())
    }

    fun stopPlaying(audioPlayable: AudioPlayable) {
        Logger.debug(TAG, "stopPlaying: stopping and removing $audioPlayable")
        audioPlayable.stop()
        removePlaying(audioPlayable)
    }

    override fun toString(): String {
        return "Currently in list ${playing.size} items. $playing"
    }

    companion object {
        private const val TAG = "PlayingAudioManager"
    }
}
