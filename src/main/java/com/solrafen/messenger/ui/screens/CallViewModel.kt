/*
 * Gives screens one Hilt-injected holder for the call controller and WebRTC engine, both exposed
 * as public properties.
 */
package com.solrafen.messenger.ui.screens

import androidx.lifecycle.ViewModel
import com.solrafen.messenger.call.CallController
import com.solrafen.messenger.call.WebRtcEngine
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class CallViewModel @Inject constructor(
    val controller: CallController,
    val rtc: WebRtcEngine
) : ViewModel()
