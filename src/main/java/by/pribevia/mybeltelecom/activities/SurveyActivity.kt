/*
 * Builds a survey screen from the stored user's survey and sends the answers back to the server.
 * initViews inflates one question item per survey question and registers a QuestionResult for
 * every radio, check or raw question, in question order. The send button triggers onClick, which
 * reads those results in the same order, stops if any set is empty, and posts them as a list of
 * answer sets. The activity result stays RESULT_CANCELED unless the server call succeeds.
 */
package by.pribevia.mybeltelecom.activities

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.adapters.AnswerSurveyAdapter
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.requests.SurveyAnswerRequest
import okhttp3.ResponseBody

class SurveyActivity : BaseActivity(), View.OnClickListener {
    /**
     * These literals are matched case-sensitively against question.type, so a question whose type
     * has different casing or another value gets only its title and no result entry.
     */
    private val RADIO = "radio"
    private val RAW = "raw"
    private val CHECK = "check"
    private val surveyLayout: LinearLayout? by lazy {
        findViewById<LinearLayout>(R.id.surveyLayout)
    }

    /**
     * Holds one entry per answerable question, in display order. The send request depends on this
     * order, because the answers are sent as a plain list with no question ids.
     */
    private var questionsResultAnswersList = ArrayList<QuestionResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)
        initToolbar()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back)
        initViews()
        // This is the default result, so leaving without a successful send reports cancellation.
        setResult(Activity.RESULT_CANCELED)
    }

    override fun initViews() {
        val inflater = LayoutInflater.from(this)

        findViewById<View>(R.id.send).setOnClickListener(this)

        // Each !! throws if there is no storage instance, user data or survey, so the screen must
        // only be opened once a survey is loaded.
        UserStorage.getInstance()!!.userData!!.survey!!.let { survey ->
            survey.questions.forEach { question ->
                val itemQuestion = inflater.inflate(R.layout.item_question, null)

                val title = itemQuestion.findViewById<TextView>(R.id.title)
                title.text = question.title

                when (question.type) {
                    RADIO, CHECK -> {
                        val recyclerView = itemQuestion.findViewById<RecyclerView>(R.id.recyclerView)
                        recyclerView.visibility = View.VISIBLE
                        recyclerView.layoutManager = LinearLayoutManager(this)

                        val answerSurveyAdapter =
                            AnswerSurveyAdapter(question.options, question.type.equals(CHECK, ignoreCase = true))
                        // The adapter is added as a QuestionResult, so its selected options are
                        // read at send time rather than being copied now.
                        questionsResultAnswersList.add(answerSurveyAdapter)
                        recyclerView.adapter = answerSurveyAdapter
                    }
                    RAW -> {
                        val answerEditText = itemQuestion.findViewById<EditText>(R.id.answer).apply {
                            visibility = View.VISIBLE
                        }

                        // The getter builds a new set from the field's current text on every read.
                        // An empty field gives an empty set, while text made only of spaces still
                        // counts as an answer.
                        questionsResultAnswersList.add(object : QuestionResult {
                            override val answers: Set<String>
                                get() = HashSet<String>().apply {
                                    if (!TextUtils.isEmpty(answerEditText.text)) {
                                        this.add(answerEditText.text.toString())
                                    }
                                }
                        })
                    }
                }
                surveyLayout?.addView(itemQuestion)
            }
        }
    }

    override fun openChatByPush(item: String?) {
    }

    /**
     * Collects one answer set per question. For example, with a radio question answered "A" and an
     * empty raw field, the loop returns at the second entry and nothing is sent.
     */
    override fun onClick(view: View) {
        val answer = ArrayList<Set<String>>()

        // nothing is sent until every question has an answer
        for (q in questionsResultAnswersList) {
            if (q.answers.isEmpty())
                return
            // The getter is read a second time here, which for raw questions rebuilds the set from
            // the current text.
            answer.add(q.answers)
        }


        val client = this.client
        UserStorage.getInstance()!!.userData!!.survey!!.let { survey ->
            enqueue(client.sendAnswersForSurvey(survey.id, SurveyAnswerRequest(answer)),
                    object : RestFactory.CallbackResponse<ResponseBody>() {
                        override fun result(data: ResponseBody) {
                            cancelProgressDialog()
                            // RESULT_OK is set before onBackPressed so the result is in place when
                            // the screen is left.
                            setResult(Activity.RESULT_OK)
                            onBackPressed()
                        }
                    })
        }
    }

    /**
     * Gives the send step one way to read answers, whether they come from an option list adapter
     * or a text field.
     */
    interface QuestionResult {
        val answers: Set<String>
    }
}
