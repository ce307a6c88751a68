/*
 * Declares two callbacks, one handing on an Integer id and one a String.
 */
package by.pribevia.mybeltelecom.dialogs;

public interface OnPassDataCallback {
    public void onPassId (Integer messageId);
    public void onPassName(String title);
}
