package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Survey offered to the user, kept inside User. The answers go back in question order.
 */
public class Survey {

    @SerializedName("id")
    private String id;

    @SerializedName("questions")
    private ArrayList<Question> questions;

    public String getId() {
        return id;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    /**
     * type is "radio", "check" or "raw"; options are offered for the first two.
     */
    public static class Question {

        @SerializedName("title")
        private String title;

        @SerializedName("type")
        private String type;

        @SerializedName("options")
        private ArrayList<String> options;

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public ArrayList<String> getOptions() {
            return options;
        }
    }
}
