/*
 * Carries a release's display name and the code compared for updates.
 */
package ru.calmedor.updates

internal data class Release(val name: String, val code: Long)
