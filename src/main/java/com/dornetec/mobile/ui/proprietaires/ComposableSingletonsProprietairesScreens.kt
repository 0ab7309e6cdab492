/*
 * Top-level composable lambdas supply the owners screens with their top bar, icon-button contents
 * and delete-dialog texts as ready-made slot arguments. Each is a val created once, so callers
 * pass the same lambda instance on every composition instead of building a new one.
 */
package com.dornetec.mobile.ui.proprietaires

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dornetec.mobile.ui.common.CockpitTopBar

internal val listTopBar: @Composable () -> Unit = {
        CockpitTopBar(title = "Proprietaires")
    }

/**
 * contentDescription gives screen readers a label, since the icon alone carries no text.
 */
internal val addOwnerIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = "Nouveau proprietaire")
    }

internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
    }

internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Edit, contentDescription = "Modifier")
    }

internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = "Supprimer")
    }

/**
 * The RowScope receiver matches a button's content slot, and the error color marks this confirming
 * action as destructive.
 */
internal val deleteConfirmText: @Composable RowScope.() -> Unit = {
        Text("Supprimer", color = MaterialTheme.colorScheme.error)
    }

internal val cancelText: @Composable RowScope.() -> Unit = { Text("Annuler") }

internal val deleteDialogTitle: @Composable () -> Unit = { Text("Supprimer ce proprietaire ?") }

internal val deleteDialogText: @Composable () -> Unit = { Text("Cette action est definitive.") }
