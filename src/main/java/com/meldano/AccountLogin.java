/*
 * Login screen that signs a user in with email and password, with Facebook, or with Google through
 * Firebase, and closes itself and the activities below it once any route succeeds. onCreate looks
 * up the views and wires the listeners. Each login route puts the screen into a loading state,
 * then either leaves for the landing or clears the loading state and shows an error text. Google
 * and Facebook results come back through onActivityResult, which routes them by request code.
 * Focus on the text fields drives an animation that hides the social buttons and lifts the input
 * container.
 */
package com.meldano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.meldano.service.IAccountService;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.Injecter;
import com.meldano.util.MLUtil;

public class AccountLogin extends MLActivity {
    protected static final String TAG = AccountLogin.class.getCanonicalName();
    /**
     * Request code for the Google sign-in activity; onActivityResult hands results with this code
     * to startLoginGoogle(GoogleSignInResult) and returns before the Facebook forwarding.
     */
    private static final int RC_LOGIN_GOOGLE = 1500;
    /**
     * Equals 1501, one above the Google sign-in code; a result with this code and
     * RESULT_FIRST_USER starts Google sign-in again.
     */
    private static final int RC_DIALOG_GOOGLE_SIGN_IN_FAILED = RC_LOGIN_GOOGLE + 1;
    /**
     * Milliseconds for the input container slide and the social buttons fade-in, and also the
     * delay before the buttons are made visible again.
     */
    private static final int ANIMATE_DURATION = 400;
    /**
     * Y of the input container captured after the first layout pass; textFieldHasFocus lifts the
     * container only while its current Y equals this value. It stays 0 until that pass runs.
     */
    private float mTextFieldsOriginalPosition;
    /**
     * Created on first use by getAccountService, and every use in this class goes through that
     * getter.
     */
    private IAccountService mAccountService;
    /**
     * The same instance must be passed to loginFacebook and receive onActivityResult;
     * getFacebookCallbackManager caches it so both calls see one object.
     */
    private CallbackManager mFacebookCallback;
    private GoogleApiClient mGoogleApiClient;
    private TextView mTextError;
    private EditText mInputUsername;
    private EditText mInputPassword;
    private View mButtonLogin;
    private View mButtonForgotPassword;
    private View mButtonFacebook;
    private View mButtonGoogle;
    private View mProgress;
    private View mSocialButtonsView;
    private View mLoginInputContainer;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.account_login;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.LabelTitleAccountLogin;
    }

    @Override
    protected boolean useBackNavigationOnUp() {
        return false;
    }

    /**
     * Ignores the services passed in and registers only the account service with the base class,
     * creating it if needed.
     */
    @Override
    protected void onRegisterServices(IMLService... services) {
        super.onRegisterServices(
                getAccountService()
        );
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
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Touching the content area hides the keyboard and reverses the focus animation; returning
        // false leaves the event unconsumed.
        View content = this.findViewById(android.R.id.content);
        if (content != null) {
            content.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.performClick();

                    hideKeyboard();
                    textFieldHasFocus(false);

                    return false;
                }
            });
        }

        mSocialButtonsView = findViewById(R.id.account_login_container_social_buttons);

        mLoginInputContainer = findViewById(R.id.account_login_input_container);
        if (null != mLoginInputContainer) {
            mLoginInputContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removes itself on the first layout, so the original Y is captured once,
                    // before any translation from textFieldHasFocus changes getY.
                    mLoginInputContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    mTextFieldsOriginalPosition = mLoginInputContainer.getY();
                }
            });
        }

        mInputUsername = (EditText) findViewById(R.id.account_login_input_username);
        if (null != mInputUsername) {
            mInputUsername.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    textFieldHasFocus(true);
                    return false;
                }
            });

            // Any editor action on the username field is consumed and moves focus to the password
            // field, whatever the actionID.
            mInputUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
                    if (null != mInputPassword) {
                        mInputPassword.requestFocus();
                    }
                    return true;
                }
            });

            mInputUsername.setImeActionLabel(getString(R.string.ButtonLabelNext), EditorInfo.IME_ACTION_NEXT);
            mInputUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        mInputPassword = (EditText) findViewById(R.id.account_login_input_pw);
        if (null != mInputPassword) {
            mInputPassword.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    textFieldHasFocus(true);
                    v.performClick();
                    return false;
                }
            });

            // The login button is enabled only while the password is non-empty: typing one
            // character enables it and deleting it disables it again. The username is not checked
            // here; startLogin checks both.
            mInputPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (null != mButtonLogin) {
                        mButtonLogin.setEnabled(!TextUtils.isEmpty(s));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mInputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
                    // Only the send action, set below as this field's IME option, starts a login;
                    // other actions return false so the default editor handling runs.
                    switch (actionID) {
                        case EditorInfo.IME_ACTION_SEND:
                            hideKeyboard();
                            startLogin();
                            return true;
                        default:
                            return false;
                    }
                }
            });

            mInputPassword.setImeActionLabel(getString(R.string.ButtonLabelLogin), EditorInfo.IME_ACTION_SEND);
            mInputPassword.setImeOptions(EditorInfo.IME_ACTION_SEND);
        }

        mButtonLogin = findViewById(R.id.account_login_button_login);
        if (null != mButtonLogin) {
            mButtonLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLogin();
                }
            });
        }

        mButtonForgotPassword = findViewById(R.id.account_login_button_forgot_password);
        if (null != mButtonForgotPassword) {
            mButtonForgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNav().navigateTo(AccountForgotPassword.class);
                }
            });
        }

        mButtonFacebook = findViewById(R.id.account_login_button_facebook);
        if (null != mButtonFacebook) {
            mButtonFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoginFacebook();
                }
            });
        }

        mButtonGoogle = findViewById(R.id.account_login_button_google);
        if (null != mButtonGoogle) {
            mButtonGoogle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoginGoogle();
                }
            });
        }

        mTextError = (TextView) findViewById(R.id.account_login_text_error);
        mProgress = findViewById(R.id.account_login_progress);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground.
        hideKeyboard();
    }

    private void fillInputWithMockLogin() {
        if (null != mInputUsername) {
            mInputUsername.setText("tester@demo.example");
        }
        if (null != mInputPassword) {
            mInputPassword.setText("PASSWORD_PLACEHOLDER");
        }
    }

    private void startLogin() {
        hideKeyboard();

        String username = mInputUsername.getText().toString();
        String password = mInputPassword.getText().toString();

        // Both fields must be non-empty; otherwise only an error text is set and no loading state
        // starts.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            setLoadingState(true);

            // setLoadingState and setErrorMessage post their view changes through runOnUiThread,
            // so these callbacks work on whatever thread the service calls them. On failure the
            // loading state is cleared first, then the throwable's localized message is shown.
            getAccountService().login(username, password, new IMLService.Callback<Void>() {
                @Override
                public void done(Void v) {
                    navigateToLanding();
                }

                @Override
                public void fail(Throwable t) {
                    setLoadingState(false);
                    setErrorMessage(t.getLocalizedMessage());
                }
            });
        } else {
            setErrorMessage(getString(R.string.MessageErrorMustEnterEmailAndPassword));
        }
    }

    private void startLoginFacebook() {
        setLoadingState(true);
        getAccountService().loginFacebook(getActivity(), getFacebookCallbackManager(), new IMLService.Callback2<Boolean, Throwable>() {
            @Override
            public void done(Boolean success, Throwable throwable) {
                // Three outcomes: failure with a throwable shows its message, success leaves for
                // the landing, and failure without a throwable only clears the loading state and
                // shows nothing.
                if (!success && throwable != null) {
                    setLoadingState(false);
                    setErrorMessage(throwable.getLocalizedMessage());
                } else if (success) {
                    navigateToLanding();
                } else {
                    setLoadingState(false);
                }
            }

            @Override
            public void fail(Throwable t) {
                setLoadingState(false);
                setErrorMessage(t.getLocalizedMessage());
            }
        });
    }

    private void startLoginGoogle() {
        // The loading state stays on while the Google sign-in activity is open;
        // startLoginGoogle(GoogleSignInResult) clears it or navigates away once onActivityResult
        // delivers the result.
        setLoadingState(true);
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(getGoogleApiClient());
        startActivityForResult(signInIntent, RC_LOGIN_GOOGLE);
    }

    /**
     * Checks in order the null result, the status, the account data, Firebase and then the account
     * service; each failure path clears the loading state.
     */
    private void startLoginGoogle(GoogleSignInResult result) {
        if (result == null) {
            setLoadingState(false);
            setErrorMessage(getString(R.string.MessageErrorSignInGoogle));
            return;
        }

        Status status = result.getStatus();
        if(status.isSuccess()) {
            GoogleSignInAccount acc = result.getSignInAccount();

            // A null account gives empty strings, so the emptiness checks below treat it as a
            // failed sign-in.
            final String googleUserId = (null != acc) ? acc.getId() : "";
            final String email = (null != acc) ? acc.getEmail() : "";
            final String idToken = (null != acc) ? acc.getIdToken() : "";

            // The id and the ID token are both required: the token builds the Firebase credential
            // and the id is passed to loginSocial. A missing email gets its own message below.
            if (TextUtils.isEmpty(googleUserId) || TextUtils.isEmpty(idToken)) {
                setLoadingState(false);
                setErrorMessage(getString(R.string.MessageErrorSignInGoogle));
                return;
            }

            if (TextUtils.isEmpty(email)) {
                setLoadingState(false);
                setErrorMessage(getString(R.string.MessageErrorSignInGoogleMissingEmail));
                return;
            }

            // The credential is built from the ID token alone, with null for the access token. The
            // listener is bound to this activity, so it is removed when the activity stops.
            AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
            FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // The account service is called only after Firebase sign-in
                                // succeeds, with the provider "google", the Google user id and the
                                // email.
                                getAccountService().loginSocial("google", googleUserId, email, new IMLService.Callback2<Boolean, Throwable>() {
                                    @Override
                                    public void done(Boolean success, Throwable throwable) {
                                        if (!success && throwable != null) {
                                            setLoadingState(false);
                                            setErrorMessage(throwable.getLocalizedMessage());
                                        } else if (success) {
                                            navigateToLanding();
                                        } else {
                                            setLoadingState(false);
                                        }
                                    }

                                    @Override
                                    public void fail(Throwable t) {
                                        setLoadingState(false);
                                        setErrorMessage(t.getLocalizedMessage());
                                    }
                                });
                            } else {
                                Exception e = task.getException();
                                // When Firebase gives no exception, the generic Google sign-in
                                // message is shown instead.
                                String err = (null != e) ? e.getLocalizedMessage() : getString(R.string.MessageErrorSignInGoogle);
                                setErrorMessage(err);
                                setLoadingState(false);
                            }
                        }
                    });
        } else {
            setLoadingState(false);
            // A cancelled or interrupted sign-in only clears the loading state and shows no
            // message; other failures show the status message.
            if (!status.isCanceled() && !status.isInterrupted()) {
                setErrorMessage(status.getStatusMessage());
            }
        }
    }

    // While a text field has focus, the social buttons fade out and the input container moves up.
    private void textFieldHasFocus(boolean value) {
        if (null != mSocialButtonsView && null != mLoginInputContainer) {
            if (value) {
                // The 100 ms timer matches the 100 ms fade, so the buttons become INVISIBLE, and
                // stop receiving touches, only after they have faded out.
                mSocialButtonsView.animate().alpha(0f).setDuration(100).start();
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        mSocialButtonsView.setVisibility(View.INVISIBLE);
                    }
                }.start();

                // getY includes any translation, so it equals the stored original only while the
                // container is unmoved. Translating by minus its Y then puts its top at the
                // parent's top: a Y of 600 gives translationY -600. Once the container has moved,
                // or while it is sliding back, Y differs and a touch leaves it where it is.
                float y = mLoginInputContainer.getY();
                int offset = (int) y;
                if (y == mTextFieldsOriginalPosition) {
                    mLoginInputContainer.animate().translationY(-offset).setDuration(ANIMATE_DURATION).start();
                }
            } else {
                // Slides back to translation 0 over 400 ms and fades the buttons in after a 200 ms
                // delay, ending at 600 ms. The timer makes them VISIBLE at 400 ms, while the fade
                // is still running.
                mLoginInputContainer.animate().translationY(0f).setDuration(ANIMATE_DURATION).start();
                mSocialButtonsView.animate().alpha(1f).setDuration(ANIMATE_DURATION).setStartDelay(200).start();
                new CountDownTimer(ANIMATE_DURATION, ANIMATE_DURATION) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        mSocialButtonsView.setVisibility(View.VISIBLE);
                    }
                }.start();
            }
        }
    }

    /**
     * Hides the keyboard for both fields, since either one may hold focus.
     */
    private void hideKeyboard() {
        MLUtil.hideKeyboard(getContext(), mInputUsername);
        MLUtil.hideKeyboard(getContext(), mInputPassword);
    }

    @Override
    protected void setLoadingState(final boolean loading) {
        // The base class's loading state is updated first. This screen's views then change on the
        // UI thread: while loading, the progress view shows and every input and button is
        // disabled.
        super.setLoadingState(loading);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mProgress) {
                    mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
                }

                if (null != mButtonLogin) {
                    mButtonLogin.setEnabled(!loading);
                }

                if (null != mInputUsername) {
                    mInputUsername.setEnabled(!loading);
                }

                if (null != mInputPassword) {
                    mInputPassword.setEnabled(!loading);
                }

                if (null != mButtonForgotPassword) {
                    mButtonForgotPassword.setEnabled(!loading);
                }

                if (null != mButtonFacebook) {
                    mButtonFacebook.setEnabled(!loading);
                }

                if (null != mButtonGoogle) {
                    mButtonGoogle.setEnabled(!loading);
                }

                if (loading) {
                    // Only entering the loading state clears the error text. Because of this,
                    // failure paths can set their error before or after setLoadingState(false) and
                    // it stays visible.
                    setErrorMessage("");
                }
            }
        });
    }

    /**
     * Posts the text change to the UI thread so callbacks on any thread can call it; an empty
     * string clears the error.
     */
    private void setErrorMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mTextError) {
                    mTextError.setText(msg);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The dialog code restarts Google sign-in only for RESULT_FIRST_USER and then falls
        // through to the Facebook forwarding. The Google sign-in code returns early, so its result
        // never reaches the Facebook callback manager.
        if (requestCode == RC_DIALOG_GOOGLE_SIGN_IN_FAILED) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                startLoginGoogle();
            }
        } else if (requestCode == RC_LOGIN_GOOGLE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            startLoginGoogle(result);
            return;
        }

        // Every other request code goes to the cached callback manager, the same instance that was
        // passed to loginFacebook.
        getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    private void navigateToLanding() {
        // Sets RESULT_CANCELED and finishes this activity together with the activities below it in
        // the task that share its affinity; supportFinishAfterTransition lets any shared-element
        // exit transition run first.
        setResult(Activity.RESULT_CANCELED);
        ActivityCompat.finishAffinity(this);
        supportFinishAfterTransition();
    }

    private GoogleApiClient getGoogleApiClient() {
        if (null == mGoogleApiClient) {
            // Requests an ID token for the web client id, which
            // startLoginGoogle(GoogleSignInResult) needs for the Firebase credential, along with
            // the email and profile. Without requestIdToken the account would carry no token and
            // the token check would fail.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .requestProfile()
                    .build();

                // enableAutoManage ties connecting and disconnecting to this activity's lifecycle.
                // A connection failure only sets the error text and leaves the loading state as it
                // is.
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                setErrorMessage(connectionResult.getErrorMessage());
                            }
                        })
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
        }

        return mGoogleApiClient;
    }

    private CallbackManager getFacebookCallbackManager() {
        if (null == mFacebookCallback) {
            // Created once and cached, so the result forwarding and the Facebook login share one
            // manager.
            mFacebookCallback = CallbackManager.Factory.create();
        }
        return mFacebookCallback;
    }

    private IAccountService getAccountService() {
        if (null == mAccountService) {
            // Built once from the context through Injecter and cached for all later calls.
            mAccountService = Injecter.account(getContext());
        }

        return mAccountService;
    }
}
