package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * Support ticket category. toString gives the key that the ticket-category strings are looked up
 * by.
 */
public class CategoryApi {

    @SerializedName("key")
    private String key;

    @Override
    public String toString() {
        return key;
    }
}
