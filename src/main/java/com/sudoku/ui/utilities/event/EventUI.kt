package com.sudoku.ui.utilities.event

import androidx.lifecycle.Observer

/**
 * A one-time event for LiveData: its content is handed out once, so an observer that attaches
 * later, or a second observer, does not act on it again.
 */
class EventUI<out T>(private val content: T) {
    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}

/**
 * Runs the block only for an EventUI whose content has not been handled yet.
 */
class EventUIObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<EventUI<T>> {
    override fun onChanged(event: EventUI<T>?) {
        event?.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}
