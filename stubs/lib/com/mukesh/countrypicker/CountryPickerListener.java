/*
 * Stand-in for com.mukesh.countrypicker.CountryPickerListener (country-picker library, not served),
 * written from the app's callers.
 */
package com.mukesh.countrypicker;

/**
 * Told which country the user picked; dialCode becomes the phone prefix.
 */
public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
