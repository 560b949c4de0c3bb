package com.tellemex.ui.screens

// Default per-item function of the lazy list: no value for any species.
internal object SpeciesNullKey : Function1<String, Nothing?> {
    /**
     * Ignores the species and always yields null.
     */
    override fun invoke(species: String): Nothing? = null
}
