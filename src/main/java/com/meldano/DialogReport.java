/*
 * Shows a dialog that collects an email address and a comment and sends them to the report
 * service. A serializable subject read from the arguments under KEY_PARAM_SUBJECT is sent with
 * them. onCreateView wires the fields and buttons and fills in the email, first from settings and
 * otherwise from the account service's user. The send button and the comment field's keyboard
 * action both go through startSendReport. When the email fails validation, a confirmation dialog
 * opens and its answer returns through onActivityResult before sendReport runs. The report and
 * account services are created on first use and kept in fields.
 */
package com.meldano;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldano.model.wordpress.WP_User;
import com.meldano.service.IAccountService;
import com.meldano.service.IMLService;
import com.meldano.service.IReportService;
import com.meldano.ui.base.MLDialog;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import java.io.Serializable;

public class DialogReport extends MLDialog {
	protected static final String TAG = DialogReport.class.getName();

	public static final String KEY_PARAM_SUBJECT = "subject";
	/**
	 * Request code that tags the invalid-email confirmation dialog, so onActivityResult can tell
	 * its answer apart from other results.
	 */
	private static final int RC_MESSAGE_DIALOG = 1800; 
	
	private EditText mEditEmail;
	private EditText mEditComment;
	/**
	 * Holds whatever was passed under KEY_PARAM_SUBJECT and is handed unchanged to the report
	 * service; it stays null when the dialog got no arguments.
	 */
	private Serializable mSubject;
	
	private IReportService mReportService;
	private IAccountService mAccountService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// When the base class gives no view there are no fields to wire, so none of the setup
		// below runs.
		if (v == null)
			return null;
		
		Bundle args = getArguments();
		if (args != null) {
			mSubject = args.getSerializable(KEY_PARAM_SUBJECT);
		}
		
		mEditComment = (EditText) v.findViewById(R.id.report_dialog_comment);
		mEditEmail= (EditText) v.findViewById(R.id.report_dialog_who);
		
		if (mEditEmail != null) {
			// The keyboard action in the email field moves focus to the comment field instead of
			// sending; returning true marks the action as handled.
			mEditEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (mEditComment != null)
						mEditComment.requestFocus();
					return true;
				}
			});
			mEditEmail.setImeActionLabel(getString(R.string.ButtonLabelNext), EditorInfo.IME_ACTION_NEXT);
			mEditEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			
			// Fills the email asynchronously. The fail branch here is never reached, because
			// getDefaultEmail turns every failure into an empty string passed to done.
			getDefaultEmail(new IMLService.Callback<String>() {
				
				@Override
				public void done(String result) {
					mEditEmail.setText(result);
				}
				
				@Override
				public void fail(Throwable e) {
					//swallow
				}
			});
		}
		
		if (mEditComment != null) {
			// Any editor action on the comment field, whatever its action id, takes the same send
			// path as the send button.
			mEditComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					startSendReport();
					return true;
				}
			});
			mEditComment.setImeActionLabel(getString(R.string.ButtonLabelSend), EditorInfo.IME_ACTION_SEND);
			mEditComment.setImeOptions(EditorInfo.IME_ACTION_SEND);
		}
		
		View fieldSend = v.findViewById(R.id.report_dialog_send);
		if (fieldSend != null)
			fieldSend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					startSendReport();
				}
			});
		
		View fieldCancel = v.findViewById(R.id.report_dialog_cancel);
		if (fieldCancel != null)
			fieldCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
		
		
		return v;
	}
	
	/**
	 * Relies on both fields having been found in onCreateView. An empty comment stops here with a
	 * toast before the email is even read.
	 */
	private void startSendReport() {
		String comment = mEditComment.getText().toString();
		if (TextUtils.isEmpty(comment)) {
			Toast.makeText(getContext(), R.string.MessageReportDialogNoCommentProvided, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String email = mEditEmail.getText().toString();
		if (MLUtil.isNotValidEmail(email)) {
			// Ask whether to send anyway; the answer arrives in onActivityResult
			new MLDialogHelper(this)
			.setMessage(R.string.MessageReportInvalidEmailProvided)
			.setBinaryChoice()
			.setButtonText(R.string.ButtonLabelContinue, 1)
			.setRequestCode(RC_MESSAGE_DIALOG)
			.show();
			return;
		}
		
		sendReport(email, comment);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results from other requests are ignored, and only the continue choice (result 1) sends.
		// Both fields are read again at that moment rather than reusing the earlier values.
		if (requestCode != RC_MESSAGE_DIALOG)
			return;
		
		if (resultCode != 1)
			return;
		
		sendReport(mEditEmail.getText().toString(), mEditComment.getText().toString());
	}
	
	private void sendReport(String email, String comment) {
		// Shows the loading indicator and hides the keyboard before the request. On success the
		// dialog is dismissed without resetting the loading state. On failure the state is reset
		// and the error message is shown, so the user can send again.
		setLoadingState(true);
		getReportService().report(mSubject, email, comment, new IMLService.Callback<Void>() {
			
			@Override
			public void done(Void result) {
				MLUtil.showToast(getContext(), R.string.MessageReportDialogSuccessfulSendResult);
				dismiss();
			}
			
			@Override
			public void fail(Throwable e) {
				setLoadingState(false);
				MLUtil.showMessageDialog(getContext(), e.getLocalizedMessage());
			}
		});
	}
	
	private void setLoadingState(boolean state) {
		showLoadingIndicator(state);
		hideKeyboard();
	}
	
	private void hideKeyboard() {
		MLUtil.hideKeyboard(getContext(), mEditComment);
		MLUtil.hideKeyboard(getContext(), mEditEmail);
	}
	
	/**
	 * Resolves in order: a non-empty email from settings is returned at once; otherwise the user
	 * is fetched. A null user or a failed lookup both yield an empty string, so done is the only
	 * callback method this ever calls.
	 */
	private void getDefaultEmail(final IMLService.Callback<String> callback) {
		String emailFromSettings = getSettings().getEmail();
		if (!TextUtils.isEmpty(emailFromSettings)) {
			callback.done(emailFromSettings);
			return;
		}
		
		getAccountService().getUser(new IMLService.Callback<WP_User>() {
			
			@Override
			public void done(WP_User result) {
				callback.done(result != null ? result.getEmail() : "");
			}
			
			@Override
			public void fail(Throwable e) {
				callback.done("");
			}
		});
	}
	
	/**
	 * Created from the current context on first use and reused for later reports.
	 */
	private IReportService getReportService() {
		if (mReportService == null)
			mReportService = Injecter.report(getContext());
		return mReportService;
	}
	
	private IAccountService getAccountService() {
		if (mAccountService == null)
			mAccountService = Injecter.account(getContext());
		return mAccountService;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.dialog_report;
	}
	
	@Override
	protected int getTitleResourceId() {
		return R.string.LabelReportDialogTitle;
	}

}
