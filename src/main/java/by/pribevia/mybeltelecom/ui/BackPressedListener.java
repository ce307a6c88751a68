/*
 * Contract with one query that answers, as a Boolean, whether back may be pressed.
 */
package by.pribevia.mybeltelecom.ui;

public interface BackPressedListener {

    Boolean isBackCanBePressed();
}
