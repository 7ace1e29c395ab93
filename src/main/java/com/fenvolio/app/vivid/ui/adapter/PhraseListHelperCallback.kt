/*
 * Sets up touch handling for the phrase list so rows can be swiped to either side. Long-press
 * dragging is off, so the up and down drag flags apply only if a drag is started by other means.
 * Subclasses must still supply onSwiped.
 */
package com.fenvolio.app.vivid.ui.adapter

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

abstract class PhraseListHelperCallback(val adapter: PhraseListAdapter): ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled() = false

    override fun isItemViewSwipeEnabled() = true

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags = ItemTouchHelper.START or ItemTouchHelper.END
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = true
}
