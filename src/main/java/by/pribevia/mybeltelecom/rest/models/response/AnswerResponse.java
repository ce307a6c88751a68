/*
 * Gives a JSON response the status fields inherited from StatusResponse plus one nested Answer
 * object, which Gson fills from the "answer" key.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import by.pribevia.mybeltelecom.rest.models.Answer;

import com.google.gson.annotations.SerializedName;

public class AnswerResponse extends StatusResponse {

    @SerializedName("answer")
    private Answer answer;

    public Answer getAnswer() {
        return answer;
    }
}
