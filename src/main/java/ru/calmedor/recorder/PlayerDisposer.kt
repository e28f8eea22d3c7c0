/*
 * Stops the given player whenever Compose disposes the owning effect.
 */
package ru.calmedor.recorder

import androidx.compose.runtime.DisposableEffectResult

class PlayerDisposer(private val player: NotePlayer) : DisposableEffectResult {
    override fun dispose() = player.stop()
}
