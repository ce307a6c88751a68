/*
 * Gson-mapped page of a paged list. The fields are filled only by deserialization through their
 * keys and read through getters, so a missing key leaves an int field at 0 and data or nextPageUrl
 * null.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of a list. An empty or null nextPageUrl means there is no further page.
 */
public class PaginationResponse<T> {

    @SerializedName("current_page")
    private int currentPage;

    @SerializedName("data")
    private ArrayList<T> data;

    @SerializedName("next_page_url")
    private String nextPageUrl;

    @SerializedName("per_page")
    private int perPage;

    @SerializedName("total")
    private int total;

    public int getCurrentPage() {
        return currentPage;
    }

    public ArrayList<T> getData() {
        return data;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getTotal() {
        return total;
    }
}
