package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * Promotion shown once after log-in; item is null when there is none.
 */
public class Stock {

    @SerializedName("item")
    private NewsItem item;

    public NewsItem getItem() {
        return item;
    }
}
