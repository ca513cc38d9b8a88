/*
 * Collects a feedback message and a reply email, checks both, and posts them with the account id
 * as a form to the feedback endpoint under ServerState.apiUrl. A progress dialog covers the
 * request, and every outcome ends in showMessage or showDialog, which dismiss it first. OkHttp
 * calls back off the main thread, so each outcome is posted to the main looper and dropped once
 * the fragment is no longer added. The email is saved to a preference only when the success
 * dialog's OK button is tapped, and it prefills the field next time.
 */
package com.github.shadowsocks.ui

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import com.garentech.polestar.R
import com.github.shadowsocks.utils.PrefDelegate
import com.github.shadowsocks.utils.ServerState

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_feedback.*

import org.json.JSONObject

class FeedbackFragment : ToolbarFragment() {
    private val tag = "_FeedbackFragment"
    /**
     * Only the connect timeout is set, so a connection that takes longer than 6 seconds fails
     * through onFailure.
     */
    private val client = OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS).build()
    private lateinit var loading: ProgressDialog
    /**
     * Stored through PrefDelegate under the key "_lastSubmitEmail" with an empty default, and
     * written only from the success dialog's OK button.
     */
    private var _lastSubmitEmail by PrefDelegate("_lastSubmitEmail", "")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new dialog is made with each view, so it already exists before submit, showMessage or
        // onDestroyView touch it.
        loading = ProgressDialog(requireContext())
        loading.setMessage(getString(R.string.feedback_loadding_text))
        // Not cancelable, so the form cannot be resubmitted while a request is pending. Every
        // showMessage and showDialog call dismisses it, and so does onDestroyView.
        loading.setCancelable(false)
        return inflater.inflate(R.layout.fragment_feedback, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.drawer_item_feedback)
        // A blank saved value leaves the field as the layout inflates it.
        if (!_lastSubmitEmail.isBlank()) {
            inputEmail.setText(_lastSubmitEmail)
        }
        buttonSubmit.setOnClickListener {
            this.hideKeyboard(it)
            this.submit()
        }

        inputCont.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus == false) {
                hideKeyboard(view)
            }
        }

        inputEmail.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus == false) {
                hideKeyboard(view)
            }
        }
    }

    /**
     * The checks run in order and the first one that fails shows its message, focuses the
     * offending field and returns. No request is made and the loading dialog is not shown.
     */
    private fun submit() {
        val cont = inputCont.text.toString().trim()
        val email = inputEmail.text.toString().trim()
        if (cont.isBlank()) {
            showMessage(R.string.feedback_please_input_cont)
            inputCont.requestFocus()
            return
        }

        // The length is measured after trimming and both ends are allowed, so 4 to 255 characters
        // pass. For example, "abc" is 3 characters and is rejected, while "abcd" passes.
        if (cont.length < 4 || cont.length > 255) {
            showMessage(R.string.feedback_keep_cont_length)
            inputCont.requestFocus()
            return
        }

        if (email.isBlank()) {
            showMessage(R.string.feedback_please_input_email)
            inputEmail.requestFocus()
            return
        }

        // matches requires the whole trimmed string to fit the pattern; a valid address embedded
        // in other text fails.
        if (!android.util.Patterns.EMAIL_ADDRESS.toRegex().matches(email)) {
            showMessage(R.string.feedback_email_is_not_valid)
            inputEmail.requestFocus()
            return
        }

        // Shown only once every check has passed.
        loading.show()

        val url = ServerState.apiUrl + "/feedback"
        val formBody = FormBody.Builder().apply {
            add("cont", cont)
            add("email", email)
            // The account id goes under the form key "udid".
            add("udid", ServerState.accountId)
        }.build()
        val request = Request.Builder().url(url)
                .post(formBody)
                .build()
        // enqueue returns at once and OkHttp calls back on its own thread.
        client.newCall(request).enqueue(object : Callback {
            // Every outcome is posted to the main looper captured here before it touches views or
            // dialogs, and is dropped once the user has left this screen.
            private val handler = Handler(requireContext().getMainLooper())
            private fun post(outcome: () -> Unit) = handler.post { if (isAdded) outcome() }

            override fun onFailure(call: Call, e: IOException) {
                post {
                    showMessage(getString(R.string.common_alert_cant_reach_host))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Any parse failure ends in the catch below: a body that is not JSON, a missing
                // "code", or a code that is not an integer.
                val contentString = response.body()?.string()
                try {
                    val json = JSONObject(contentString)
                    // getString turns a numeric JSON code into text, so both 1 and "1" parse to 1.
                    val codeString = json.getString("code")
                    val code = Integer.parseInt(codeString)
                    // 1 opens the success dialog and -10 shows the too-often message. Any other
                    // value is put into the failed-code format string; for example, "-3" is
                    // inserted as text.
                    when (code) {
                        1 -> //submit success
                            post {
                                val msg = getString(R.string.feedback_dialog_cont)
                                val title = getString(R.string.feedback_dialog_title)
                                showDialog(msg, title)
                            }
                        -10 ->
                            post {
                                showMessage(R.string.feedback_submit_too_often)
                            }
                        else ->
                            post {
                                val msg = getString(R.string.feedback_submit_failed_code)
                                showMessage(String.format(msg, codeString))
                            }
                    }
                } catch (e: Exception) {
                    post {
                        showMessage(e.toString())
                    }
                }
            }
        })
    }

    /**
     * The form content is cleared and the email saved only when OK is tapped. Cancelling the
     * dialog keeps the text and does not save the email.
     */
    private fun showDialog(message: String, title: String) {
        if (loading.isShowing)
            loading.dismiss()
        // 清除焦点以收起键盘
        inputCont.clearFocus()
        inputEmail.clearFocus()
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.feedback_dialog_button_ok)) { _, _ ->
                inputCont.text.clear()
                _lastSubmitEmail = inputEmail.text.toString().trim()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * Takes either a string resource id or a String. Any other type returns without showing
     * anything, though the loading dialog has already been dismissed. The Snackbar is attached to
     * the view with id feedback_snack_bar, looked up in the hosting activity.
     */
    private fun <T> showMessage(msg: T) {
        if (loading.isShowing)
            loading.dismiss()
        val message = when (msg) {
            is Int -> requireContext().getString(msg)
            is String -> msg
            else -> return
        }
        Snackbar.make(requireActivity().findViewById(R.id.feedback_snack_bar), message, Snackbar.LENGTH_LONG).show()
    }

    private fun hideKeyboard(view: View) {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token is taken from the view that was passed in, so that view must be
        // attached.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onDestroyView() {
        // Dismissed here because the dialog was created for this view and could otherwise stay on
        // screen after the view is gone.
        if (loading.isShowing) loading.dismiss()
        super.onDestroyView()
    }

}
