package by.pribevia.mybeltelecom.adapters.helpers;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Asked by the adapter to start dragging a row (the owner of the ItemTouchHelper does it).
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
