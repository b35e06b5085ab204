/*
 * Shows a looping splash video while it decides where to send the user at startup. Each start
 * forwards a link found in the launching intent as a local broadcast and, once per process, hands
 * it to Branch to mark a referral session. Each resume sends users with no course track to the
 * start wizard, after the Branch callback if that is still pending; other users go through login
 * and premium checks on the account service before the landing screen opens. Failures show dialogs
 * whose request codes come back through onActivityResult to retry, skip, log out or change screen.
 * The video player lives and dies with the TextureView's surface, and a static background replaces
 * it on setup failure or heavy memory pressure.
 */
package com.meldano;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldano.exception.MLException;
import com.meldano.service.IAccountService;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.AppSettings;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MLActivity {
    protected static final String TAG = MainActivity.class.getName();

    /**
     * Static, so these flags outlive a recreated activity and Branch is initialised at most once
     * per process. DONE is set as soon as initialisation starts; IN_PROGRESS stays true until the
     * Branch callback returns, with or without an error.
     */
    private static boolean BRANCH_INIT_DONE = false, BRANCH_INIT_IN_PROGRESS = false;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    /**
     * Colours the status bar and wires the TextureView so the splash player is built only once its
     * surface exists; both view lookups may return null, and every later use checks for that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar colour can only be set from API 21, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on and translucent status off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.background));
        }

        mVideoFallbackBackground = findViewById(R.id.activity_main_video_fallback);

        mVideoSurfaceView = (TextureView) findViewById(R.id.activity_main_video_surface);
        if (mVideoSurfaceView != null) {
            // hack minor scaling to fix "on even number container layouts having artifacts at the edges"
            mVideoSurfaceView.setScaleX(1.00001f);
            mVideoSurfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    try {
                        // Releases any player and Surface left from an earlier texture, so a
                        // second availability callback does not leave the first player running.
                        destroyIntroVideo();

                        // MediaPlayer.create returns null when the resource cannot be opened; the
                        // setSurface call below then throws, and the catch switches to the static
                        // background.
                        mMediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.splash);
                        mVideoSurface = new Surface(surfaceTexture);
                        mMediaPlayer.setSurface(mVideoSurface);
                        mMediaPlayer.setLooping(true);
                        // Crop-to-fill scaling exists only from API 16; older devices keep the
                        // default scale-to-fit mode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Audio attributes need API 21; usage and content type are both left
                            // unknown.
                            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_UNKNOWN)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build());
                        }

                        // MediaPlayer.create returns a player that is already prepared, so no
                        // prepared listener would fire: it starts here. The resume logic only
                        // restarts the video after this flag is set.
                        mIsVideoPrepared = true;
                        mMediaPlayer.start();
                    } catch (Exception ex) {
                        // Any failure during setup, a null player included, leaves the activity on
                        // the fallback background instead of an empty video view.
                        showFallbackSplash();
                    }

                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // The player and its Surface go with the texture, and returning true lets the
                    // TextureView release the SurfaceTexture. A new texture builds a new player.
                    destroyIntroVideo();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
        }
    }

    /**
     * Runs on every start, so the deep-link broadcast is sent again each time the activity comes
     * back with the same intent; only the Branch session is limited to once per process.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        Uri uri = intent != null ? intent.getData() : null;
        // check for deep link in intent
        if (uri != null) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(AppSettings.MSG_DEEP_LINK)
                    .putExtra("url", uri.toString()));

            // only initialize the branch session once
            if (!BRANCH_INIT_DONE) {
                Branch branchInstance = getBranchInstance();
                // Set before initSession so the delayed check in onResume, which may run while the
                // Branch request is pending, parks its navigation until the callback.
                BRANCH_INIT_IN_PROGRESS = true;
                branchInstance.initSession(new Branch.BranchReferralInitListener() {
                    @Override
                    public void onInitFinished(JSONObject referringParams, BranchError error) {
                        if (error != null) {
                            Log.e(TAG, error.getMessage());
                        } else {
                            Log.d(TAG, referringParams.toString());
                            boolean clickedBranchLink = false;
                            // The flag is read only when present; a missing key or a value that is
                            // not a boolean leaves clickedBranchLink false.
                            if (referringParams.has("+clicked_branch_link")) {
                                try {
                                    clickedBranchLink = referringParams.getBoolean("+clicked_branch_link");
                                } catch (JSONException je) {
                                    Log.e(TAG, je.getMessage());
                                }
                            }
                            // A start count below two counts as the first launch: 0 or 1 gives
                            // true, 2 or more gives false.
                            boolean appWasFirstStarted = getSettings().getNumberOfTimesStartedApp() < 2;

                            // A referral session is recorded only when a Branch link was clicked
                            // and this is that first launch.
                            if (clickedBranchLink && appWasFirstStarted) {
                                IAccountService accountService = getAccountService();
                                accountService.setReferralIsInitialSession(true);
                            }
                        }
                        // Cleared on error as well, so a parked wizard navigation still runs; the
                        // stored callback is called once and then dropped.
                        BRANCH_INIT_IN_PROGRESS = false;
                        if (mOnBranchInitDone != null) {
                            mOnBranchInitDone.done();
                            mOnBranchInitDone = null;
                        }
                    }
                }, uri, this);
                // Set as soon as initSession returns rather than inside the callback, so a second
                // onStart during a pending request does not start another session.
                BRANCH_INIT_DONE = true;
            }
        }
    }

    @Override
    public void onPause() {
        // The player is only paused, not released; the position in milliseconds is kept so
        // onResume can seek back to it.
        super.onPause();
        setLoadingState(false);
        if (mMediaPlayer != null) {
            mVideoLastPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A player whose setup never got as far as starting it is not started here.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && mIsVideoPrepared) {
            // Seeks to the position saved in onPause, or 0 if the activity has not paused yet.
            mMediaPlayer.seekTo(mVideoLastPosition);
            mMediaPlayer.start();
        }

        // Runs on every resume, so either branch may start navigation again each time the activity
        // returns to the foreground.
        if (getSettings().getCourseTrack() == null) {
            // go to the start wizard, waiting for a running branch init to finish first
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BRANCH_INIT_IN_PROGRESS) {
                        mOnBranchInitDone = new IMLService.ISimpleCallback() {
                            @Override
                            public void done() {
                                navigateToStartWizard();
                            }
                        };
                    } else {
                        navigateToStartWizard();
                    }
                }
            }, 1000);
        } else {
            startAccountCheck();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Chains two asynchronous account calls: login status first, then premium status for logged-in
     * users only. Each outcome ends either in a delayed move to landing or in a dialog whose
     * request code onActivityResult maps to the next step.
     */
    private void startAccountCheck() {
        // look for existing or new user experience
        getAccountService().isLoggedIn(new IMLService.Callback2<Boolean, Throwable>() {
            @Override
            public void done(Boolean auth, Throwable error) {
                if (auth) {
                    getAccountService().checkPremium(new IMLService.Callback2<Boolean, Throwable>() {
                        @Override
                        public void done(Boolean premium, Throwable error) {
                            // A non-premium answer that also carries an error offers retry (index
                            // 0) or continue (index 1), posted via runOnUiThread so it shows on
                            // the UI thread whichever thread delivers the callback. Premium, or
                            // non-premium without an error, goes on to landing.
                            if (!premium && error != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new MLDialogHelper(getActivity()).setBinaryChoice()
                                                .setCancelable(false)
                                                .setMessage(error.getLocalizedMessage())
                                                .setTitle(R.string.LabelTitleMyAccount)
                                                .setButtonText(R.string.ButtonLabelRetry, 0)
                                                .setButtonText(R.string.ButtonLabelContinue, 1)
                                                .setRequestCode(RC_DIALOG_RETRY_OR_CONTINUE).show();
                                    }
                                });
                            } else {
                                navigateToLandingDelay();
                            }
                        }

                        @Override
                        public void fail(Throwable error) {
                            // Only an MLException with code user_not_found leads to the login
                            // retry dialog. Any other failure, e.g. one whose message is
                            // "timeout", becomes the premium-check text, a space and "timeout" in
                            // the premium retry dialog.
                            if (error instanceof MLException && "user_not_found".equals(((MLException) error).getErrorCode())) {
                                // logged in locally, but the user was not found
                                showRetryDialogLogin(error);
                            } else {
                                String errMsg = String.format("%s %s", getString(R.string.MessageErrorPremiumCheck), error.getLocalizedMessage());
                                showRetryDialogPremiumCheck(errMsg);
                            }
                        }
                    });
                } else {
                    // Not logged in with an error shows a message whose request code
                    // onActivityResult answers by opening the login screen; not logged in without
                    // an error goes straight to landing.
                    if (error != null) {
                        MLUtil.showMessageDialog(getContext(), error.getLocalizedMessage(), getString(R.string.LabelTitleMyAccount), RC_DIALOG_LOGIN);
                    } else {
                        navigateToLandingDelay();
                    }
                }
            }

            @Override
            public void fail(Throwable error) {
                // When the login check itself fails, the dialog offers continue (index 0, which
                // logs out) or retry (index 1).
                showRetryDialogLogin(error);
            }
        });
    }

    /**
     * Retry is button index 0 and skip is index 1; onActivityResult receives the pressed index as
     * the result code.
     */
    private void showRetryDialogPremiumCheck(final String errMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MLDialogHelper(getActivity()).setBinaryChoice().setCancelable(false)
                        .setMessage(errMsg)
                        .setTitle(R.string.LabelTitleMyAccount)
                        .setButtonText(R.string.ButtonLabelRetry, 0).setButtonText(R.string.ButtonLabelSkip, 1)
                        .setRequestCode(RC_DIALOG_RETRY_PREMIUM_CHECK).show();
            }
        });
    }

    /**
     * Shows the login retry dialog with only the stock auto-login text and no error detail.
     */
    private void showRetryDialogLogin() {
        showRetryDialogLogin(getString(R.string.MessageErrorLoginAuto));
    }

    /**
     * Appends the error's localized message after the stock auto-login text, separated by one
     * space.
     */
    private void showRetryDialogLogin(final Throwable error) {
        showRetryDialogLogin(String.format("%s %s", getString(R.string.MessageErrorLoginAuto), error.getLocalizedMessage()));
    }

    /**
     * Continue is index 0 and retry is index 1, the reverse of the premium dialog, so
     * onActivityResult tests for 1 to retry here.
     */
    private void showRetryDialogLogin(final String errMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MLDialogHelper(getActivity()).setBinaryChoice().setCancelable(false)
                        .setMessage(errMsg)
                        .setTitle(R.string.LabelTitleMyAccount)
                        .setButtonText(R.string.ButtonLabelContinue, 0).setButtonText(R.string.ButtonLabelRetry, 1)
                        .setRequestCode(RC_DIALOG_RETRY_MANUAL_LOGIN).show();
            }
        });
    }

    /**
     * Routes each dialog result by its request code, with the result code being the pressed
     * button's index. A request code not listed here gets only the superclass handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_DIALOG_RETRY_MANUAL_LOGIN) {
            if (resultCode == 1) {
                // selected "retry" index
                startAccountCheck();
            } else {
                // Declining the retry logs out first and opens landing whether the logout succeeds
                // or fails, so the flow always leaves this screen.
                getAccountService().logout(new IMLService.Callback<Void>() {
                    @Override
                    public void done(Void result) {
                        navigateToLanding();
                    }

                    @Override
                    public void fail(Throwable error) {
                        navigateToLanding();
                    }
                });
            }
        } else if (requestCode == RC_DIALOG_RETRY_PREMIUM_CHECK) {
            if (resultCode == 1) {
                // "skip" the premium check, go with no premium features...
                navigateToLanding();
            } else {
                // selected "retry" index
                startAccountCheck();
            }
        } else if (requestCode == RC_DIALOG_RETRY_OR_CONTINUE) {
            if (resultCode == 1) {
                navigateToLanding();
            } else {
                startAccountCheck();
            }
        } else if (requestCode == RC_DIALOG_RETRY_AUTO_LOGIN_OR_REGISTER) {
            // For this code retry is index 0, and any other result opens registration.
            if (resultCode == 0) {
                // selected "retry" index
                startAccountCheck();
            } else {
                navigateToRegister();
            }
        } else if (requestCode == RC_DIALOG_LOGIN) {
            navigateToLogin();
        }
    }

    /**
     * Leaves after one second, so the splash stays visible at least that long after a quick
     * account check.
     */
    private void navigateToLandingDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateToLanding();
            }
        }, 1000);
    }

    private void navigateToLanding() {
        // A link that started the app is handed on to the landing screen's books page.
        getNav().navigateTo(new Intent(this, LandingActivity.class).setData(getIntent().getData()));
    }

    private void navigateToLogin() {
        getNav().navigateTo(AccountLoginLanding.class);
    }

    private void navigateToRegister() {
        getNav().navigateTo(AccountRegister.class);
    }

    /**
     * Same one-second delay as the landing variant, but the target is the start wizard.
     */
    private void navigateToStartWizardDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateToStartWizard();
            }
        }, 1000);
    }

    private void navigateToStartWizard() {
        getNav().navigateTo(AccountWizard.class);
    }

    /**
     * Ignores the services passed in and registers only the account service with the base class.
     */
    @Override
    protected void onRegisterServices(IMLService... services) {
        super.onRegisterServices(getAccountService());
    }

    @Override
    protected boolean allowDefaultMenuItems() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Releases the player and Surface in case the texture's destroy callback has not already
        // done so; the null checks in destroyIntroVideo make a second call do nothing.
        super.onDestroy();
        destroyIntroVideo();
    }

    /**
     * Stops, then releases, then nulls each field, so after the first call further calls from the
     * texture callbacks, the fallback or onDestroy do nothing. mIsVideoPrepared is not reset, but
     * onResume also requires a non-null player.
     */
    private void destroyIntroVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVideoSurface != null) {
            mVideoSurface.release();
            mVideoSurface = null;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Any level outside the four listed switches to the static background, and nothing in this
        // class makes the video view visible again afterwards.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                // these are "okay" low-memory levels
                break;
            default:
                // these will include COMPLETE/MODERATE/BACKGROUND levels
                // most aggressive fallback is only if we really need to clean-up
                showFallbackSplash();
                break;
        }
    }

    /**
     * Posted with runOnUiThread because it is reached from the texture callback's catch block and
     * from onTrimMemory; the view is hidden before the player is released, and the fallback is
     * shown last.
     */
    private void showFallbackSplash() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoSurfaceView != null) {
                    mVideoSurfaceView.setVisibility(View.GONE);
                }
                destroyIntroVideo();
                if (mVideoFallbackBackground != null) {
                    mVideoFallbackBackground.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Fetched lazily from Injecter on first use and reused for the rest of this instance's life.
     */
    protected IAccountService getAccountService() {
        if (mAccountService == null) {
            mAccountService = Injecter.account(getContext());
        }

        return mAccountService;
    }

    private IAccountService mAccountService;
    private MediaPlayer mMediaPlayer;
    private Surface mVideoSurface;
    private TextureView mVideoSurfaceView;
    private View mVideoFallbackBackground;
    /**
     * True once the surface callback has started the player; onResume restarts playback only when
     * this is set.
     */
    private boolean mIsVideoPrepared;
    /**
     * Playback position in milliseconds, saved by onPause; 0 until the first pause.
     */
    private int mVideoLastPosition = 0;
    /**
     * Static like the Branch flags, so the init callback of an earlier instance reaches the
     * instance that waits after a recreate. Cleared once called.
     */
    private static IMLService.ISimpleCallback mOnBranchInitDone;

    /**
     * Request codes that tag each dialog so onActivityResult can tell them apart; the values 1000
     * to 1004 are all distinct.
     */
    private static final int RC_DIALOG_RETRY_MANUAL_LOGIN = 1001, RC_DIALOG_RETRY_AUTO_LOGIN_OR_REGISTER = 1002,
            RC_DIALOG_RETRY_OR_CONTINUE = 1003;
    private static final int RC_DIALOG_RETRY_PREMIUM_CHECK = 1000;
    private static final int RC_DIALOG_LOGIN = 1004;
}
