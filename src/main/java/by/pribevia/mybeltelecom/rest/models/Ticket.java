package by.pribevia.mybeltelecom.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Support ticket. status is a dictionary key; the unread count matters only for active tickets.
 */
public class Ticket implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("status")
    private String status;

    @SerializedName("unread_answers_for_user_count")
    private int unreadAnswersForUserCount;

    @SerializedName("answers")
    private ArrayList<Answer> answers;

    @SerializedName("application")
    private ApplicationTicket application;

    /**
     * Text of a section header row of the list; empty for a ticket.
     */
    private String ticketTitleName = "";

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public int getUnread_answers_for_user_count() {
        return unreadAnswersForUserCount;
    }

    public ArrayList<Answer> getAnswers() {
        return answers;
    }

    public ApplicationTicket getApplication() {
        return application;
    }

    public String getTicketTitleName() {
        return ticketTitleName;
    }
}
