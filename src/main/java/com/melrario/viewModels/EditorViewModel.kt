/*
 * Backs the editor: it forwards resource lookups to ResourcesRepository and renders a view into a
 * bitmap through its drawing cache. Its companion holds the share listener and status that
 * ShareManager writes and reads.
 */
package com.melrario.viewModels

import android.app.Application
import android.graphics.Bitmap
import android.view.View
import androidx.lifecycle.AndroidViewModel
import com.melrario.data.ResourcesRepository
import com.melrario.helpers.ShareManager

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ResourcesRepository()

    companion object {
        // Static, so ShareManager reaches them without a ViewModel instance.
        var shareStatusListener: ShareManager.IShareTaskStatus? = null
        var currentShareStatus: ShareManager.ShareStatus? = null
    }

    fun getAllResForName(prefix: String) = repository.getAllResForName(prefix)

    fun getViewBitmap(v: View): Bitmap? {
        v.clearFocus()
        v.isPressed = false
        val willNotCache = v.willNotCacheDrawing()
        v.setWillNotCacheDrawing(false)
        val color = v.drawingCacheBackgroundColor
        v.drawingCacheBackgroundColor = 0
        // With a nonzero background color the old cache is discarded, so the rebuild uses the
        // transparent background set above.
        if (color != 0) {
            v.destroyDrawingCache()
        }
        v.buildDrawingCache()
        val cacheBitmap: Bitmap? = v.drawingCache
        if (cacheBitmap == null) {
            // Focus and pressed state stay cleared, but the caching and background settings are
            // restored on both exit paths.
            v.setWillNotCacheDrawing(willNotCache)
            v.drawingCacheBackgroundColor = color
            return null
        }
        val bitmap = Bitmap.createBitmap(cacheBitmap)
        v.destroyDrawingCache()
        v.setWillNotCacheDrawing(willNotCache)
        v.drawingCacheBackgroundColor = color
        return bitmap
    }
}
