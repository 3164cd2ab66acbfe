/*
 * Shows a dialog that looks up an English word and lists its meanings. The word comes from the
 * constructor or from the text field, is posted to a remote endpoint through the app's Volley
 * request queue, and the JSON reply is rendered as HTML in the result view. onCreate binds the
 * views and starts a lookup at once when the initial word is non-empty. The search button and the
 * keyboard's enter or done action copy the field into `word` before calling lookUp, because the
 * request reads `word` only when Volley asks for its parameters. Success goes to parseResponse,
 * failure to onNetworkError, and both hide the loading view.
 */
package com.ixtebex.finnishforkid

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import app.topics.VocabUtils
import topics.AppUtils
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import com.ixtebex.finnishforkid.R.id as ViewIds
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * The context is unwrapped with !!, so a null context throws at construction; `word` may start
 * null, but onCreate dereferences it, so it must be non-null by then.
 */
class DictionaryDialog(private val context: Context?, private var word: String?) : Dialog(context!!), View.OnClickListener {
    private var loadingView: TextView? = null
    private lateinit var resultView: TextView
    private var closeButton: Button? = null
    private lateinit var wordInput: EditText
    private lateinit var searchButton: ImageButton

    /**
     * Any exception while building or queuing the request, such as App.getInstance() returning
     * null, is caught and shown as "Network Error" instead of crashing.
     */
    private fun lookUp() {
        try {
            loadingView?.visibility = View.VISIBLE
            resultView.text = "LOADING..."
            val listener: Response.Listener<String> = Response.Listener { response ->
                parseResponse(response)
            }
            val errorListener = Response.ErrorListener { error -> onNetworkError(error) }
            val definitionReq = DefinitionRequest("https://api.example/americanenglish/getenword_v2.php", this, listener, errorListener)
            App.getInstance()!!.addToRequestQueue(definitionReq, "get_definition")
        } catch (e: Exception) {
            resultView.text = "Network Error"
            loadingView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Sends a form POST whose single parameter "w" is the dialog's current word, trimmed and
     * lowercased, so "  Apple " is sent as "apple".
     */
    internal class DefinitionRequest(url: String, private val dialog: DictionaryDialog, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): Map<String, String> {
            val params: MutableMap<String, String> = HashMap()
            val word = dialog.word!!.trim { it <= ' ' }.lowercase()
            params["w"] = word
            return params
        }
    }

    /**
     * Expects an object with arrays "meanings", "samples" and "synonyms", whose elements each hold
     * a "row" string that is itself JSON. A missing key or malformed row throws JSONException and
     * shows "SERVER ERROR".
     */
    private fun parseResponse(response: String) {
        try {
            var summary = ""
            val rp = JSONObject(response)
            val meanings = rp.getJSONArray("meanings")
            val samples = rp.getJSONArray("samples")
            val synonyms = rp.getJSONArray("synonyms")
            if (meanings.length() > 0) {
                val len = meanings.length()
                for (i in 0..len - 1) {
                    var obj = meanings.getJSONObject(i)
                    var row = obj.getString("row")
                    val rowObj = JSONObject(row)
                    // Synonyms and samples are tied to this meaning by synsetid, compared after
                    // trimming and ignoring case.
                    val synsetId = rowObj.getString("synsetid").trim { it <= ' ' }

                    //synonyms
                    var synonym_line = "-<b>Synonyms</b>: "
                    var found_sy = false
                    // Scans every synonym for each meaning, so the cost grows with meanings times
                    // synonyms.
                    for (j in 0..synonyms.length() - 1 ) {
                        obj = synonyms.getJSONObject(j)
                        row = obj.getString("row")
                        val synonymObj = JSONObject(row)
                        var sense_key = synonymObj.getString("sensekey")
                        var synonym = sense_key.substring(0, sense_key.indexOf("%")).trim { it <= ' ' }
                        var s_id = synonymObj.getString("synsetid").trim { it <= ' ' }
                        if (s_id.equals(synsetId, ignoreCase = true)) {
                            val cword = word!!
                            // The looked-up word is left out of its own synonym list.
                            if ( !synonym.equals(cword, ignoreCase = true) ) {
                                synonym_line = synonym_line + synonym.replace("_", " ") + ", "
                                found_sy = true
                            }
                        }
                    }
                    // Each synonym adds ", ", so "big, large, " trims to "big, large," and the
                    // final comma is then removed.
                    synonym_line = synonym_line.trim { it <= ' ' }
                    if (synonym_line.endsWith(",")) {
                        synonym_line = synonym_line.substring(0, synonym_line.length - 1)
                    }

                    //examples
                    var example_line = "-<b>Examples</b>:<br>"
                    var found_exam = false
                    for (j in 0..samples.length() - 1) {
                        obj = samples.getJSONObject(j)
                        row = obj.getString("row")
                        val sampleObj = JSONObject(row)
                        val s_id = sampleObj.getString("synsetid").trim { it <= ' ' }
                        if (s_id.equals(synsetId, ignoreCase = true)) {
                            val example = sampleObj.getString("sample")
                            // Every matching sample goes on its own indented line with its first
                            // letter capitalised.
                            example_line = example_line + "&nbsp&nbsp;+&nbsp;" + AppUtils.capitalizeSentence(example) + "<br>"
                            found_exam = true
                        }
                    }

                    //def
                    var wordClass = rowObj.getString("pos")
                    wordClass = expandPartOfSpeech(wordClass)
                    summary = summary + "<b>" + "<font color='Blue'> &bull; " + wordClass + "</font>" + "</b><br>"
                    summary = summary + "-" + rowObj.getString("definition") + "<br>"
                    // The synonym and example blocks are added only when something matched;
                    // otherwise the meaning ends with a blank line.
                    if ( found_sy ) summary += "<font color='#ad4427'>" + synonym_line + "</font><br>"
                    summary = if ( found_exam ) summary + "<font color='#157315'>" + example_line + "</font><br>" else summary + "<br>"
                }
            } else {
                // An empty meanings array is the only case that shows "NOT FOUND".
                summary = "&nbsp;<b>NOT FOUND</b>"
            }
            // The summary is built as HTML markup and converted to styled text here.
            resultView.text = VocabUtils.spannedFromHtml(summary)
            loadingView?.visibility = View.INVISIBLE
        } catch (e: JSONException) {
            resultView.text = "SERVER ERROR"
            loadingView?.visibility = View.INVISIBLE
        }
    }

    private fun onNetworkError(error: VolleyError?) {
        resultView.text = "Network Error"
        loadingView?.visibility = View.INVISIBLE
    }

    private fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // Because && binds tighter than ||, this runs on an enter key event or on the IME done
        // action. Unlike the search button, empty input does nothing here.
        if (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
            word = wordInput.text.toString().trim()
            if (word!!.length > 0) {
                lookUp()
            }
        }
        // Returning false lets the system go on with its default handling of the action.
        return false
    }

    /*
    a - adjective
    s - another adjective type
    r - adverb
    v - verb
    n - noun
     */
    private fun expandPartOfSpeech(pos: String): String {
        // An unknown code gives an empty string, so the heading shows only the bullet.
        return when (pos.trim()) {
            "a" -> "adj"
            "s" -> "adj"
            "r" -> "adv"
            "v" -> "verb"
            "n" -> "noun"
            else -> ""
        }
    }

    /**
     * Back closes the dialog outright.
     */
    override fun onBackPressed() {
        dismiss()
    }

    /**
     * Both buttons share this listener and are told apart by view id.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == ViewIds.btnClose) {
            dismiss()
        } else if (id==ViewIds.btnSearch) {
            word = wordInput.text.toString().trim { it <= ' ' }
            if (word!!.length > 0) {
                lookUp()
            } else {
                resultView!!.text = "EMPTY"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutIds.dictionaryDialog)
        resultView = findViewById(ViewIds.txtResult)
        wordInput = findViewById(ViewIds.txtWord)
        searchButton = findViewById(ViewIds.btnSearch)
        // The safe cast leaves loadingView null if that view is missing or is not a TextView,
        // which is why every use goes through ?.
        loadingView = findViewById<View>(ViewIds.txtLoading) as? TextView
        wordInput.setText(word)
        wordInput.setOnEditorActionListener { view, actionId, event -> onEditorAction(view, actionId, event) }
        closeButton = findViewById<View>(ViewIds.btnClose) as? Button
        closeButton?.setOnClickListener(this)
        searchButton.setOnClickListener(this)
        // Starts a lookup straight away when the dialog was opened with a word.
        if (word!!.length > 0) lookUp()
    }
}
