/*
 * Holds answers as a list of string sets, serialized as a JSON array of arrays; order inside each
 * follows the set's iteration.
 */
package by.pribevia.mybeltelecom.rest.models.requests;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Set;

public class SurveyAnswerRequest {
    @SerializedName("answers")
    private ArrayList<Set<String>> answers;

    public SurveyAnswerRequest(ArrayList<Set<String>> answers) {
        this.answers = answers;
    }
}
