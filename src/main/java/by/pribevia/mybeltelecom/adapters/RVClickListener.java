/*
 * Callback by which list adapters report a clicked item, its view and a flag.
 */
package by.pribevia.mybeltelecom.adapters;

import android.view.View;

public interface RVClickListener<T> {
    void onCellClick(T item, View v, int flag);
}
