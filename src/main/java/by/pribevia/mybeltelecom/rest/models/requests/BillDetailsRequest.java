/*
 * Wraps an issue date kept as a plain string, in whatever format the caller supplies, serialized
 * as issue_date.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

public class BillDetailsRequest {
    @SerializedName("issue_date")
    private String issueDate;

    public BillDetailsRequest(String issueDate) {
        this.issueDate = issueDate;
    }
}
