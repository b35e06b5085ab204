/*
 * Lets a user ask for a password reset by typing an email or username and sending it to the
 * account service. onCreate wires the input field, send button, error text and progress view; both
 * the keyboard's Send action and the button lead to startForgotPassword. That method checks the
 * input, turns on the loading state and calls forgotPassword with a callback, which turns loading
 * off and shows either a confirmation dialog or the error text. The account service is created on
 * first use and kept in a field shared by service registration and the request.
 */
package com.meldano;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.meldano.service.IAccountService;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.Injecter;
import com.meldano.util.MLUtil;

public class AccountForgotPassword extends MLActivity{

	protected static final String TAG = AccountForgotPassword.class.getName();
	
	/**
	 * Read only through getLoginService, which fills it on first use.
	 */
	private IAccountService mWordpressService;
	
    private EditText mInputUsername;
    private View mButtonForgotPassword;
    private View mProgress;
    private TextView mTextError;
    
    
	@Override
	protected void onRegisterServices(IMLService... service) {
	    // Registers the account service with the base class in place of the passed services;
	    // calling getLoginService here also creates and caches it.
	    super.onRegisterServices(getLoginService());
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.account_forgot_password;
	}
	
	@Override
    protected boolean useBackNavigationOnUp() {
		return true;
	}

	@Override
	protected boolean enableTitleBarBackNavigation() {
			return true;
	}

	@Override
	protected boolean allowDefaultMenuItems() {
			return false;
	}
	
	  @Override
	    protected int getTitleResourceId() {
	        return R.string.LabelTitleAccountForgotPassword;
	    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    View contentView = findViewById(android.R.id.content);
	    if (contentView != null)
	    	contentView.setOnTouchListener(new View.OnTouchListener()
	        {
	            @Override 
	            public boolean onTouch(View v, MotionEvent event) 
	            {
	                // A tap anywhere on the content hides the keyboard; returning false leaves the
	                // touch to be handled further.
	                v.performClick();
	                hideKeyboard();
	                return false;               
	            }
	        });
	    
	    mInputUsername = (EditText)findViewById(R.id.account_forgot_pw_input_username);
        if (mInputUsername != null) {
            mInputUsername.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) { }
    
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The null check matters because this watcher is attached before
                    // mButtonForgotPassword is looked up further down, so early text changes can
                    // find it still null.
                    if (mButtonForgotPassword != null) {
                        mButtonForgotPassword.setEnabled(!TextUtils.isEmpty(s));
                    }
                }
    
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            });
    
            mInputUsername.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Send action starts the request; returning false for any other
                    // action leaves it to the default editor handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        hideKeyboard();
                        startForgotPassword();
                        return true;
                    }
                    return false;
                }
            });
            
            mInputUsername.setImeActionLabel(getString(R.string.ButtonLabelSend), EditorInfo.IME_ACTION_SEND);
            mInputUsername.setImeOptions(EditorInfo.IME_ACTION_SEND);
        }
        
        mButtonForgotPassword = findViewById(R.id.account_forgot_pw_button_send);
        if (mButtonForgotPassword != null) {
        	mButtonForgotPassword.setOnClickListener(new View.OnClickListener() {
        		@Override
                public void onClick(View v) {
                    startForgotPassword();
                }
            });
        }
        
        mTextError = (TextView)findViewById(R.id.account_login_text_error);
        mProgress = findViewById(R.id.account_login_progress);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Leaving the foreground clears the loading state, so the field is enabled and the
	    // progress view hidden when the screen returns.
	    setLoadingState(false);
	    hideKeyboard();
	}
	
	private void hideKeyboard(){
		MLUtil.hideKeyboard(getContext(), mInputUsername);
	}
	
	@Override
    protected void setLoadingState(final boolean loading) {
        super.setLoadingState(loading);
        // The view changes are posted to the UI thread because this method is also called from the
        // service callbacks in startForgotPassword.
        runOnUiThread(new Runnable() {
        	
			@Override
            public void run() {
                if (mProgress != null) {
                    mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
                if (mInputUsername != null) {
                    mInputUsername.setEnabled(!loading);
                }
                
                // Starting a new request clears any earlier error so a stale message is not shown
                // next to the progress view.
                if (loading){
                	setErrorMessage("");
                }
                
        }});
    }
	
	private void setErrorMessage(final String message){
	    runOnUiThread(new Runnable() {
    		@Override
            public void run() {
	            if (mTextError != null) {
	                mTextError.setText(message);
	            }
	    }});
	}
	
    private void startForgotPassword() {
        hideKeyboard();
        
        final String username = this.mInputUsername.getText().toString();

        
        // TextUtils.isEmpty checks only for null or zero length, so input of a single space is
        // still sent to the service.
        if (TextUtils.isEmpty(username)){
        	setErrorMessage(getString(R.string.MessageErrorMustEnterEmailOrUsername));
        	return;
        }
        
        setLoadingState(true);
        // The username captured above is reused in the success message, so the dialog names
        // exactly what was sent.
        getLoginService().forgotPassword(username, new IMLService.Callback<Void>() {

			@Override
			public void done(Void t) {
				setLoadingState(false);
				// The username fills the placeholder of the localized message before the dialog is
				// shown.
				MLUtil.showMessageDialog(getContext(), String.format(getString(R.string.MessageForgotPasswordDone), username));
			}

			@Override
			public void fail(Throwable e) {
				setLoadingState(false);
				// The exception's localized message becomes the error text; a null message is
				// passed on to setText as it is.
				setErrorMessage(e.getLocalizedMessage());
			}
        	
        });
        
    }
    
    private IAccountService getLoginService(){
    	// Created lazily because a Context is needed, which getContext supplies once the activity
    	// exists.
    	if (mWordpressService==null)
			mWordpressService = Injecter.account(getContext());
    	return mWordpressService;
    }
}
