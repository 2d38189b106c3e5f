/*
 * Builds a remembered collector that shows each emitted message as a snackbar.
 */
package com.brilevio.simplecontacts.ui.list

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import kotlinx.coroutines.flow.FlowCollector

@Composable
internal fun SnackbarMessageCollector(snackbarHostState: SnackbarHostState): FlowCollector<String> =
    remember(snackbarHostState) {
        // showSnackbar suspends until the snackbar is dismissed, so collected messages appear one
        // at a time.
        FlowCollector<String> { message ->
            snackbarHostState.showSnackbar(message)
        }
    }
