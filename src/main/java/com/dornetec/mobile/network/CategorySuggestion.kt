package com.dornetec.mobile.network

import kotlinx.serialization.Serializable

/**
 * Retour de POST frais/categoriser (catégorie prédite + confiance).
 */
@Serializable
data class CategorySuggestion(
    val category: String = "",
    val confidence: Double = 0.0,
)
