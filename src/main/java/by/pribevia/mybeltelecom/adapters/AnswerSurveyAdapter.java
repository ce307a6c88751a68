/*
 * Shows survey answer options as check boxes or radio buttons and keeps the chosen answer strings
 * in one set. Binding reads the set to check each row, and each row's listener writes back into
 * it. In single-choice mode a new choice clears the set and rebinds every row so the earlier
 * choice unchecks. The survey screen reads the result through getAnswers.
 */
package by.pribevia.mybeltelecom.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.activities.SurveyActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AnswerSurveyAdapter extends RecyclerView.Adapter<AnswerSurveyAdapter.ViewHolder> implements SurveyActivity.QuestionResult {
    private ArrayList<String> answerArrayList;
    private LayoutInflater inflater;
    private boolean isMultiChoose;
    /**
     * Answers are held by their text, so two options with equal text share one entry and show
     * checked together.
     */
    private HashSet<String> answersSet;

    public AnswerSurveyAdapter(ArrayList<String> answerArrayList, boolean isMultiChoose) {
        this.answerArrayList = answerArrayList;
        this.isMultiChoose = isMultiChoose;
        answersSet = new HashSet<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            Context context = parent.getContext();
            inflater = LayoutInflater.from(context);
        }
        View v = inflater.inflate(R.layout.item_question_list, parent, false);
        return new ViewHolder(v, isMultiChoose);
    }

    private HashSet<String> getAnswersSet() {
        return answersSet;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String item = answerArrayList.get(position);
        // setChecked runs before this row's listener is set, so a recycled holder still carries
        // its previous item's listener at that moment.
        holder.compoundButton.setChecked(answersSet.contains(item));
        holder.compoundButton.setText(item);
        holder.compoundButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only changes on a button that reports itself as shown update the set.
            if (buttonView.isShown()) {
                if (isChecked) {
                    //toggle false to others;
                    if (!isMultiChoose) {
                        answersSet.clear();
                    }
                    answersSet.add(item);
                    if (!isMultiChoose) {
                        // Single-choice example: the set is {A} and B is tapped, so the set
                        // becomes {B} and the rebind unchecks A's row.
                        notifyDataSetChanged();
                    }
                } else {
                    answersSet.remove(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return answerArrayList.size();
    }

    @Override
    public Set<String> getAnswers() {
        return getAnswersSet();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private CompoundButton compoundButton;

        public ViewHolder(View view, boolean isMultiChoose) {
            super(view);
            compoundButton = isMultiChoose ? view.findViewById(R.id.checkbox) : view.findViewById(R.id.radio);
            compoundButton.setVisibility(View.VISIBLE);
        }
    }
}
