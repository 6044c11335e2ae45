/*
 * Exposes an interstitial-closed event to observers as read-only LiveData, backed by a mutable
 * field created lazily on first access.
 */
package com.melrario.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.sudoku.ui.utilities.event.EventUI

class SharedViewModel : ViewModel() {
    val _interstitialClosed: MutableLiveData<EventUI<Boolean>> by lazy {
        MutableLiveData()
    }

    val interstitialClosed: LiveData<EventUI<Boolean>>
        get() = _interstitialClosed
}
