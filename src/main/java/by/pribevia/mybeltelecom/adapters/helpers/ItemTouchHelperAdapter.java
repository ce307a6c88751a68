package by.pribevia.mybeltelecom.adapters.helpers;

/**
 * Adapter side of drag-to-reorder: told when a row moves, is swiped away, or the drag ends.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Returns true when the rows were swapped.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    /**
     * Called once a dragged row has been dropped.
     */
    void onIdle();
}
