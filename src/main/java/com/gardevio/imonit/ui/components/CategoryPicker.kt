/*
 * Shows a horizontal row of filter chips for choosing at most one category, plus a "+ New" toggle
 * that opens an inline field for naming another. The caller owns the selection through selectedId
 * and onSelect. The picker keeps only its own draft state: whether the new-name row is open, and
 * the text typed so far.
 */
package com.gardevio.imonit.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gardevio.imonit.ui.model.UiCategory

/**
 * Optional category: "None", one chip per family category, and "+ New" to name a category on
 * the spot. [onAdd] only hands over the trimmed name; the caller creates the category and selects
 * it once the server returns its id.
 */
@Composable
fun CategoryPicker(
    categories: List<UiCategory>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
    onAdd: (String) -> Unit,
) {
    // Both drafts are remembered only while the picker stays in composition, so leaving the screen
    // drops a half-typed name.
    var adding by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }

    Column {
        Text("Category", style = MaterialTheme.typography.labelLarge)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                // Selected only when selectedId is null, so an id that matches no listed category
                // leaves every chip unselected.
                FilterChip(selected = selectedId == null, onClick = { onSelect(null) }, label = { Text("None") })
            }
            // Keyed by id so each chip keeps its identity when categories are added or reordered.
            items(categories, key = { it.id }) { c ->
                FilterChip(selected = selectedId == c.id, onClick = { onSelect(c.id) }, label = { Text(c.name) })
            }
            item {
                // Closing the row by toggling again does not clear the typed name, so reopening it
                // shows the earlier text.
                FilterChip(selected = adding, onClick = { adding = !adding }, label = { Text("+ New") })
            }
        }
        if (adding) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("New category") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Enabled only when the text has a non-space character, so onAdd never receives an
                // empty name. After handing it over, the draft is reset and the row closed,
                // whatever the caller then does.
                TextButton(
                    onClick = {
                        onAdd(name.trim())
                        name = ""
                        adding = false
                    },
                    enabled = name.isNotBlank(),
                ) { Text("Add") }
            }
        }
    }
}
