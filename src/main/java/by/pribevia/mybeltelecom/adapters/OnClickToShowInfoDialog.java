/*
 * Lets a caller ask its host to show a titled message dialog.
 */
package by.pribevia.mybeltelecom.adapters;

public interface OnClickToShowInfoDialog {
    void showDialog(String title, String message);
}
