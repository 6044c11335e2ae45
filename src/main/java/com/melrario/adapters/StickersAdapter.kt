/*
 * Shows a list of sticker drawables through the AdapterWithNative base class and lets the user
 * drag any sticker out with a long press. Each bound position is read from the shared data list as
 * a pair of drawable id and name. The drawable is set as the image background, and the id travels
 * with the drag so a drop target can tell which sticker arrived.
 */
package com.melrario.adapters

import android.app.Activity
import android.content.ClipData
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.melrario.R

class StickersAdapter(
    private val activity: Activity,
    private val myData: ArrayList<Any>,
    private val nativeAdSettings: AdapterWithNative.NativeAdSettings,
    private val bigNative: Boolean
) : AdapterWithNative(activity, myData, nativeAdSettings, bigNative) {

    override fun createViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return StickerItemHolder(
            LayoutInflater
                .from(activity)
                .inflate(R.layout.sticker_item_layout, parent, false)
        )
    }

    override fun bind(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        // The cast is unchecked, so every position that reaches bind must hold a Pair<Int,
        // String>, or the holder cast or the read of first fails with ClassCastException.
        val pair = myData[position] as Pair<Int, String>
        val resId = pair.first
        val holder = viewHolder as StickerItemHolder
        holder.imgSticker.setBackgroundResource(resId)
        holder.imgSticker.setOnLongClickListener(
            MyLongClickListener(resId)
        )
    }

    inner class StickerItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgSticker: ImageView = itemView.findViewById<ImageView>(R.id.imgSticker)
    }

    private class MyLongClickListener(private val stickerResourceId: Int) :
        View.OnLongClickListener {
        override fun onLongClick(view: View?): Boolean {
            val dragData = ClipData.newPlainText("", "")
            val shadowBuilder = View.DragShadowBuilder(view)
            // The id is stored in the view's tag, and the view itself is passed as the drag's
            // local state, so a drop handler can read the id back from it.
            view?.setTag(stickerResourceId)
            // Android N introduced startDragAndDrop, and older versions fall back to the
            // deprecated startDrag with the same arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view?.startDragAndDrop(dragData, shadowBuilder, view, 0);
            } else {
                @Suppress("DEPRECATION")
                view?.startDrag(dragData, shadowBuilder, view, 0);
            }

            // Returning true consumes the long press.
            return true
        }

    }


}
