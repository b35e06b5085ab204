/*
 * Lets a user create an account with email and password, or sign in through Facebook or Google,
 * and then finishes the screen. Each path sets the loading state and calls the account service
 * asynchronously. Email and Facebook successes go through onRegisterDone, while an authorized
 * Google login finishes the screen directly. Google sign-in runs as a separate activity whose
 * result returns through onActivityResult, which also hands other results to the Facebook callback
 * manager. Touching a text field slides the input container up and fades out the social buttons,
 * and a touch on the content view reverses this.
 */
package com.meldano;

import android.annotation.SuppressLint;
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
import com.meldano.model.LicenseType;
import com.meldano.service.IAccountService;
import com.meldano.service.ILicenseService;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

public class AccountRegister
		extends MLActivity {

	protected static final String TAG = AccountRegister.class.getName();

	/**
	 * Request codes that tell onActivityResult which flow a result belongs to: 1600 is the Google
	 * sign-in activity, and 1601 and 1602 are dialog results.
	 */
	private static final int RC_LOGIN_GOOGLE = 1600;
	private static final int RC_DIALOG_GOOGLE_SIGN_IN_FAILED = 1601;
	private static final int RC_DIALOG_BIND_CODE_FAILED = 1602;
	/**
	 * Base animation length in milliseconds; the fade-out and its timer use a quarter of it (100
	 * ms), and the fade-in waits half of it (200 ms) before starting.
	 */
	private static final int ANIMATE_DURATION = 400;

	private View mButtonFacebook;
	private View mButtonRegister;
	private View mButtonGoogle;
	private EditText mInputUsername;
	private EditText mInputPassword;
	private TextView mTextError;
	private View mProgress;

	private View mRegisterInputContainer;
	private View mSocialButtonsView;

	private IAccountService mAccountService;
	private ILicenseService mLicenseService;
	private CallbackManager mFacebookCallback;
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Y of the input container after its first layout; textFieldHasFocus compares the current Y
	 * against it to tell whether the container has already been slid up.
	 */
	private float mTextFieldsOriginalPosition;

	@Override
	protected void onRegisterServices(IMLService... services) {
		// Only the account service is registered with the base class; any services passed in are
		// ignored.
		super.onRegisterServices(getAccountService());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View content = findViewById(android.R.id.content);
		if (content != null) {
			// Tapping the background hides the keyboard and restores the layout; returning false
			// leaves the touch for other handlers.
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

		mSocialButtonsView = findViewById(R.id.account_register_container_social_buttons);
		mRegisterInputContainer = findViewById(R.id.account_register_input_container);
		if (mRegisterInputContainer != null) {
			mRegisterInputContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on its first call, so the original Y is captured
					// once, after the container has been laid out and has a real position.
					mRegisterInputContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					mTextFieldsOriginalPosition = mRegisterInputContainer.getY();
				}
			});
		}

		mInputUsername = (EditText) findViewById(R.id.account_register_input_username);
		if (mInputUsername != null) {
			mInputUsername.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					textFieldHasFocus(true);
					return false;
				}
			});
			// The keyboard action on the username field moves focus to the password field whatever
			// action id arrives, and the event is always consumed.
			mInputUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (mInputPassword != null) {
						mInputPassword.requestFocus();
					}
					return true;
				}
			});
			mInputUsername.setImeActionLabel(getString(R.string.ButtonLabelNext), EditorInfo.IME_ACTION_NEXT);
			mInputUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}

		mInputPassword = (EditText) findViewById(R.id.account_register_input_pw);
		if (mInputPassword != null) {
			mInputPassword.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					textFieldHasFocus(true);
					v.performClick();
					return false;
				}
			});
			mInputPassword.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (mButtonRegister != null) {
						// Register is enabled only while the password field holds text; an empty
						// username is caught later in startRegister.
						mButtonRegister.setEnabled(!TextUtils.isEmpty(s));
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			mInputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the Send action submits; other actions return false so the keyboard
					// handles them itself.
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						hideKeyboard();
						startRegister();
						return true;
					}
					return false;
				}
			});
			mInputPassword.setImeActionLabel(getString(R.string.ButtonLabelSend), EditorInfo.IME_ACTION_SEND);
			mInputPassword.setImeOptions(EditorInfo.IME_ACTION_SEND);
		}

		mButtonRegister = findViewById(R.id.account_register_button_register);
		if (mButtonRegister != null) {
			mButtonRegister.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRegister();
				}
			});
		}

		mButtonFacebook = findViewById(R.id.account_register_button_facebook);
		if (mButtonFacebook != null) {
			mButtonFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRegisterFacebook();
				}
			});
		}

		mButtonGoogle = findViewById(R.id.account_register_button_google);
		if (mButtonGoogle != null) {
			mButtonGoogle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRegisterGoogle();
				}
			});
		}

		mTextError = (TextView) findViewById(R.id.account_register_text_error);
		mProgress = findViewById(R.id.account_register_progress);
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	/**
	 * Both views must exist; otherwise focus changes leave the layout as it is.
	 */
	private void textFieldHasFocus(boolean hasFocus) {
		if (mSocialButtonsView != null && mRegisterInputContainer != null) {
			if (hasFocus) {
				mSocialButtonsView.animate().alpha(0f).setDuration(ANIMATE_DURATION / 4).start();
				// The timer matches the 100 ms fade, so the buttons are set INVISIBLE only after
				// they have faded out.
				new CountDownTimer(ANIMATE_DURATION / 4, ANIMATE_DURATION / 4) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						mSocialButtonsView.setVisibility(View.INVISIBLE);
					}
				}.start();
				float currentY = mRegisterInputContainer.getY();
				int offset = (int) currentY;
				// The container is moved up by its own Y, which puts its top at the parent's top;
				// for example, a container at Y 600 gets translationY -600. Because getY includes
				// translation, a moved container no longer matches the original Y, so a second
				// focus does not push it further up.
				if (currentY == mTextFieldsOriginalPosition) {
					mRegisterInputContainer.animate().translationY(-offset).setDuration(ANIMATE_DURATION).start();
				}
			} else {
				// Translation 0 returns the container to its laid-out place; the buttons start
				// fading in after 200 ms and are set VISIBLE when the 400 ms timer ends.
				mRegisterInputContainer.animate().translationY(0).setDuration(ANIMATE_DURATION).start();
				mSocialButtonsView.animate().alpha(1f).setDuration(ANIMATE_DURATION).setStartDelay(ANIMATE_DURATION / 2).start();
				new CountDownTimer(ANIMATE_DURATION, ANIMATE_DURATION) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						mSocialButtonsView.setVisibility(View.VISIBLE);
					}
				}.start();
			}
		}
	}

	private void startRegister() {
		hideKeyboard();

		String username = mInputUsername.getText().toString();
		String password = mInputPassword.getText().toString();
		// Both fields must be non-empty; otherwise an error is shown, no request is made and the
		// loading state is never entered.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			setErrorMessage(getString(R.string.MessageErrorMustEnterEmailAndPassword));
			return;
		}

		setLoadingState(true);

		IAccountService service = getAccountService();
		// On success the new account goes through onRegisterDone; on failure the form is enabled
		// again and the exception's message is shown.
		service.register(username, password, new IMLService.Callback<Void>() {
			@Override
			public void done(Void data) {
				onRegisterDone();
			}

			@Override
			public void fail(Throwable exception) {
				setLoadingState(false);
				setErrorMessage(exception.getLocalizedMessage());
			}
		});
	}

	private void startRegisterFacebook() {
		setLoadingState(true);

		IAccountService service = getAccountService();
		service.loginFacebook(getActivity(), getFacebookCallbackManager(), new IMLService.Callback2<Boolean, Throwable>() {
			@Override
			public void done(Boolean authorized, Throwable exception) {
				// A true authorization continues to onRegisterDone; false with no exception only
				// clears the loading state without a message; an exception's message is shown to
				// the user.
				if (authorized || exception == null) {
					if (authorized) {
						onRegisterDone();
					} else {
						setLoadingState(false);
					}
				} else {
					setLoadingState(false);
					setErrorMessage(exception.getLocalizedMessage());
				}
			}

			@Override
			public void fail(Throwable exception) {
				setLoadingState(false);
				setErrorMessage(exception.getLocalizedMessage());
			}
		});
	}

	private void startRegisterGoogle() {
		setLoadingState(true);

		// The sign-in screen runs as another activity, and its result comes back through
		// onActivityResult under RC_LOGIN_GOOGLE to the overload below, so the loading state stays
		// on until then.
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(getGoogleApiClient());
		startActivityForResult(signInIntent, RC_LOGIN_GOOGLE);
	}

	/**
	 * Handles the Google sign-in result: it checks the account data, exchanges the ID token for a
	 * Firebase credential and, once Firebase accepts it, logs in through the account service as a
	 * social login.
	 */
	private void startRegisterGoogle(GoogleSignInResult result) {
		if (result == null) {
			setLoadingState(false);
			setErrorMessage(getString(R.string.MessageErrorSignInGoogle));
			return;
		}
		Status status = result.getStatus();
		if (status.isSuccess()) {
			GoogleSignInAccount account = result.getSignInAccount();
			// A missing account yields empty strings, which the checks below reject.
			String socialId = account != null ? account.getId() : "";
			String email = account != null ? account.getEmail() : "";
			String token = account != null ? account.getIdToken() : "";
			// The id and token are checked before the email, so an account lacking both gets the
			// general error rather than the missing-email one.
			if (TextUtils.isEmpty(socialId) || TextUtils.isEmpty(token)) {
				setLoadingState(false);
				setErrorMessage(getString(R.string.MessageErrorSignInGoogle));
				return;
			} else if (TextUtils.isEmpty(email)) {
				setLoadingState(false);
				setErrorMessage(getString(R.string.MessageErrorSignInGoogleMissingEmail));
				return;
			}
			// The ID token is present because getGoogleApiClient requests it with the web client
			// id; the access token argument is passed as null.
			AuthCredential credential = GoogleAuthProvider.getCredential(token,
					null);
			FirebaseAuth.getInstance().signInWithCredential(credential).
					addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(Task<AuthResult> task) {
							if (task.isSuccessful()) {
								IAccountService service = getAccountService();
								// Unlike the email and Facebook flows, an authorized Google login
								// finishes the screen directly and skips the license handling in
								// onRegisterDone.
								service.loginSocial("google", socialId, email, new IMLService.Callback2<Boolean, Throwable>() {
									@Override
									public void done(Boolean authorized, Throwable exception) {
										if (authorized || exception == null) {
											if (authorized) {
												navigateToLanding();
											} else {
												setLoadingState(false);
											}
										} else {
											setLoadingState(false);
											setErrorMessage(exception.getLocalizedMessage());
										}
									}

									@Override
									public void fail(Throwable exception) {
										setLoadingState(false);
										setErrorMessage(exception.getLocalizedMessage());
									}
								});
							} else {
								// The task's exception message is used when there is one, and the
								// generic sign-in error otherwise.
								String errorMessage;
								Exception exception = task.getException();
								if (exception != null) {
									errorMessage = exception.getLocalizedMessage();
								} else {
									errorMessage = getString(R.string.MessageErrorSignInGoogle);
								}
								setErrorMessage(errorMessage);
								setLoadingState(false);
							}
						}
					});
		} else if (!status.isCanceled() && !status.isInterrupted()) {
			// A failed sign-in that was neither cancelled nor interrupted shows the status
			// message; a cancelled or interrupted one only clears the loading state.
			setLoadingState(false);
			setErrorMessage(status.getStatusMessage());
		} else {
			setLoadingState(false);
		}
	}

	/**
	 * Runs after a successful email or Facebook registration. An activated app with a SCHOOL
	 * license binds its stored consumer code to the new account, any other activated license is
	 * deactivated, and an app that is not activated finishes at once. Deactivation finishes the
	 * screen whether it succeeds or fails.
	 */
	private void onRegisterDone() {
		if (getSettings().isAppActivated()) {
			LicenseType licenseType = getSettings().getLicenseType();
			if (licenseType.getType() == LicenseType.Type.SCHOOL) {
				String code = getSettings().getConsumerCode();

				setLoadingState(true);

				IAccountService accountService = getAccountService();
				accountService.bindSchoolCode(code, new IMLService.Callback<Void>() {
					@Override
					public void done(Void data) {
						navigateToLanding();
					}

					@Override
					public void fail(final Throwable exception) {
						// runOnUiThread builds the dialog on the UI thread whatever thread
						// delivers the failure; the dialog's result returns through
						// onActivityResult under RC_DIALOG_BIND_CODE_FAILED.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String message = String.format("%s. %s", getString(R.string.MessageErrorBindSchoolCodeToUser), exception.getLocalizedMessage());
								// @formatter:off
								new MLDialogHelper(getActivity())
										.setBinaryChoice()
										.setMessage(message)
										.setTitle(R.string.LabelTitleError)
										.setButtonText(R.string.ButtonLabelRetry, 0)
										.setButtonText(R.string.ButtonLabelContinue, 1)
										.setRequestCode(RC_DIALOG_BIND_CODE_FAILED)
										.show();
								// @formatter:on
							}
						});
					}
				});
			} else {
				ILicenseService service = getLicenseService();
				service.deactivate(new IMLService.Callback<Void>() {
					@Override
					public void done(Void data) {
						navigateToLanding();
					}

					@Override
					public void fail(Throwable exception) {
						navigateToLanding();
					}
				});
			}
		} else {
			navigateToLanding();
		}
	}

	private void navigateToLanding() {
		// Sets RESULT_CANCELED, then finishes this activity together with the activities below it
		// in the task that share its affinity; no activity is started here.
		setResult(Activity.RESULT_CANCELED);

        ActivityCompat.finishAffinity(this);
        supportFinishAfterTransition();
	}

	private void hideKeyboard() {
		MLUtil.hideKeyboard(getContext(), mInputUsername);
		MLUtil.hideKeyboard(getContext(), mInputPassword);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.account_register;
	}

	@Override
	protected boolean allowDefaultMenuItems() {
		return false;
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.LabelTitleAccountRegister;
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
	protected void setLoadingState(final boolean isLoading) {
		super.setLoadingState(isLoading);
		// The base state is updated first, and the view changes run on the UI thread because
		// service callbacks call this too. Entering loading clears any old error, while leaving it
		// keeps the message that a failure handler sets right after.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgress != null) {
					mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
				}
				if (mButtonRegister != null) {
					mButtonRegister.setEnabled(!isLoading);
				}
				if (mInputUsername != null) {
					mInputUsername.setEnabled(!isLoading);
				}
				if (mInputPassword != null) {
					mInputPassword.setEnabled(!isLoading);
				}
				if (mButtonFacebook != null) {
					mButtonFacebook.setEnabled(!isLoading);
				}
				if (mButtonGoogle != null) {
					mButtonGoogle.setEnabled(!isLoading);
				}
				if (isLoading) {
					setErrorMessage("");
				}
			}
		});
	}

	private void setErrorMessage(final String message) {
		// The text update is posted to the UI thread; if the error view is missing, the message is
		// dropped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mTextError != null) {
					mTextError.setText(message);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from the Google failure dialog retries the sign-in; this branch does not
		// return, so the result is also passed to the Facebook callback manager.
		if (requestCode == RC_DIALOG_GOOGLE_SIGN_IN_FAILED) {
			if (resultCode == 1) {
				startRegisterGoogle();
			}
		} else if (requestCode == RC_LOGIN_GOOGLE) {
			// The Google result is parsed from the returned intent and handled without being
			// passed to Facebook.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			startRegisterGoogle(result);
			return;
		} else if (requestCode == RC_DIALOG_BIND_CODE_FAILED) {
			// Result code 0 runs onRegisterDone again, which retries the bind; any other code
			// deactivates the license and finishes the screen whether deactivation succeeds or
			// fails.
			if (resultCode != 0) {
				ILicenseService service = getLicenseService();
				service.deactivate(new IMLService.Callback<Void>() {
					@Override
					public void done(Void data) {
						navigateToLanding();
					}

					@Override
					public void fail(Throwable exception) {
						navigateToLanding();
					}
				});
			} else {
				onRegisterDone();
			}
			return;
		}
		// All other request codes go to the callback manager, which is the same lazily created
		// instance passed to loginFacebook, so it can match the result to that login.
		getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Built once on first use. enableAutoManage ties connecting and disconnecting to this
	 * activity's lifecycle and sends connection failures to the error text; requesting the ID
	 * token with the web client id is what makes getIdToken return a token.
	 */
	private GoogleApiClient getGoogleApiClient() {
		if (mGoogleApiClient == null) {
			GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(getString(R.string.default_web_client_id))
					.requestEmail()
					.requestProfile()
					.build();
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
							setErrorMessage(connectionResult.getErrorMessage());
						}
					})
					.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
					.build();
		}
		return mGoogleApiClient;
	}

	private CallbackManager getFacebookCallbackManager() {
		if (mFacebookCallback == null) {
			mFacebookCallback = CallbackManager.Factory.create();
		}
		return mFacebookCallback;
	}

	/**
	 * The account and license services are looked up from Injecter on first use and cached for the
	 * activity's lifetime.
	 */
	private IAccountService getAccountService() {
		if (mAccountService == null) {
			mAccountService = Injecter.account(getContext());
		}
		return mAccountService;
	}

	private ILicenseService getLicenseService() {
		if (mLicenseService == null) {
			mLicenseService = Injecter.license(getContext());
		}
		return mLicenseService;
	}
}
