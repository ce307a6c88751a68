package by.pribevia.mybeltelecom.adapters.helpers;

/**
 * Row side of drag-to-reorder: told when its drag starts and ends.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
