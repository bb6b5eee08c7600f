/*
 * Declares a Hilt-injectable view model with no dependencies, state or methods.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class BugReportViewModel @Inject constructor() : ViewModel()
