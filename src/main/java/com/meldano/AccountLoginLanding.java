/*
 * Runs the signed-out landing screen. On create and on every resume it asks the account service
 * whether the user is logged in, and it closes itself once the answer is true. After a delay, a
 * pager of upsell pages starts moving on its own. Each move is a fake drag driven by a value
 * animator, and the end of one move schedules the next, returning to the first page from the last.
 * Behind the pager, a looping intro video plays on a TextureView, pauses and resumes with the
 * activity, and gives way to a static fallback view when playback fails or memory runs short.
 */
package com.meldano;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentCallbacks2;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import com.meldano.service.IAccountService;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLActivity;
import com.meldano.ui.util.UpsellPagerAdapter;
import com.meldano.ui.util.ZoomOutPageTransformer;
import com.meldano.util.Injecter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Timer;
import java.util.TimerTask;

public class AccountLoginLanding extends MLActivity {
    protected static final String TAG = AccountLoginLanding.class.getName();

    /**
     * Length in milliseconds of one automatic page move, from the start of its fake drag to the
     * end.
     */
    private static final int VIEW_PAGER_ANIMATION_DURATION = 500;
    /**
     * Milliseconds to wait before the first automatic move, and again between the end of one move
     * and the start of the next.
     */
    private static final int VIEW_PAGER_SCROLL_DELAY = 3 * 1000;

    private IAccountService mAccountService;
    /**
     * Built once by startViewPagerAutoScroll and started again for every later move; onDestroy
     * cancels it.
     */
    private ValueAnimator mAnimator;
    /**
     * One-shot timer that triggers only the first automatic move; its task runs on the timer's own
     * thread, not the UI thread.
     */
    private Timer mViewPagerScrollTimer;
    /**
     * Holds the delayed restarts posted at the end of each move, so onDestroy can drop them all
     * with removeCallbacksAndMessages(null).
     */
    private final Handler mViewPagerScrollHandler = new Handler();
    /**
     * Animated value already applied to the pager in the current move, so each update drags only
     * by the difference; reset to 0 when a move ends.
     */
    private int mViewPagerDragPosition = 0;

    /**
     * Set once the player has started; onResume restarts playback only when it is true.
     */
    private boolean mIsVideoPrepared = false;
    /**
     * Playback position in milliseconds, saved in onPause and sought to in onResume.
     */
    private int mVideoLastPosition = 0;
    private MediaPlayer mMediaPlayer;
    private Surface mVideoSurface;
    private View mVideoFallbackBackground;
    private TextureView mVideoSurfaceView;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.account_upsell;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.Empty;
    }

    /**
     * Returning false from these hooks keeps the base activity's default menu items and back
     * navigation off this screen.
     */
    @Override
    protected boolean allowDefaultMenuItems() {
        return false;
    }

    @Override
    protected boolean enableTitleBarBackNavigation() {
        return false;
    }

    @Override
    protected boolean useBackNavigationOnUp() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A true result means an account is already signed in, so the landing screen closes; a
        // failure is ignored and the screen stays. The same check repeats in onResume each time
        // the screen comes back to the front.
        getAccountService().isLoggedIn(new IMLService.Callback2<Boolean, Throwable>() {
            @Override
            public void done(Boolean result, Throwable error) {
                if (result) {
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void fail(Throwable failed) {
            }
        });

        // Pager setup runs only when the layout has a pager, and the indicator is wired only in
        // that case.
        final ViewPager pager = (ViewPager) findViewById(R.id.account_upsell_viewpager);
        if (null != pager) {
            pager.setAdapter(new UpsellPagerAdapter(this));
            pager.setPageTransformer(true, new ZoomOutPageTransformer());
            final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.account_upsell_viewpager_indicator);
            indicator.setViewPager(pager);

            // Scheduled once, with no period: it starts the first move after
            // VIEW_PAGER_SCROLL_DELAY, and every later move is chained from the animator's end
            // listener. The task runs on the timer's thread, so the pager is reached through
            // runOnUiThread.
            mViewPagerScrollTimer = new Timer();
            mViewPagerScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AccountLoginLanding.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AccountLoginLanding.this.startViewPagerAutoScroll(pager);
                        }
                    });
                }
            }, VIEW_PAGER_SCROLL_DELAY);
        }

        // Each button gets a listener only if the current layout contains it.
        final View registerButton = findViewById(R.id.account_upsell_button_register);
        if (registerButton != null) {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNav().navigateTo(AccountRegister.class);
                }
            });
        }
        final View loginButton = findViewById(R.id.account_upsell_button_login);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNav().navigateTo(AccountLogin.class);
                }
            });
        }

        this.getWindow().setFormat(PixelFormat.UNKNOWN);
        mVideoFallbackBackground = findViewById(R.id.account_upsell_video_fallback);
        mVideoSurfaceView = (TextureView) findViewById(R.id.account_upsell_video_surface);

        if (null != mVideoSurfaceView) {
            mVideoSurfaceView.setScaleX(1.00001f);
            // The player is built only when the view's texture exists, because the Surface it
            // renders into wraps that texture.
            mVideoSurfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    try {
                        // Releases any player and Surface left from an earlier texture before a
                        // new pair is made.
                        AccountLoginLanding.this.destroyIntroVideo();
                        // MediaPlayer.create returns null on failure. The NullPointerException
                        // from setSurface then lands in the catch and shows the fallback.
                        AccountLoginLanding.this.mMediaPlayer = MediaPlayer.create(AccountLoginLanding.this, R.raw.intro);
                        AccountLoginLanding.this.mVideoSurface = new Surface(surface);
                        AccountLoginLanding.this.mMediaPlayer.setSurface(AccountLoginLanding.this.mVideoSurface);
                        AccountLoginLanding.this.mMediaPlayer.setLooping(true);
                        // Cropping fills the view without stretching the video, at the cost of
                        // cutting its edges; this needs API 16, so older devices keep the default
                        // scaling.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            AccountLoginLanding.this.mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                        }
                        // Audio attributes exist only from API 21 on; usage and content type are
                        // both left unknown.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            final AudioAttributes aa = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_UNKNOWN)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                                    .build();
                            AccountLoginLanding.this.mMediaPlayer.setAudioAttributes(aa);
                        }
                        // MediaPlayer.create returns a player that is already prepared, so no
                        // prepared listener would fire: it starts here. The flag lets onResume
                        // restart the video.
                        AccountLoginLanding.this.mMediaPlayer.start();
                        AccountLoginLanding.this.mIsVideoPrepared = true;
                    } catch (final Exception ex) {
                        AccountLoginLanding.this.showFallbackBackground();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The player and its Surface go with the texture, and returning true lets the
                    // TextureView release the SurfaceTexture. A new texture builds a new player.
                    AccountLoginLanding.this.destroyIntroVideo();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    /**
     * Can be called repeatedly. Clearing the fields makes later pause, resume and release calls
     * skip the player and its Surface.
     */
    private void destroyIntroVideo() {
        if (null != mMediaPlayer) {
            // The player is stopped and released before the Surface it draws into.
            this.mMediaPlayer.stop();
            this.mMediaPlayer.release();
            this.mMediaPlayer = null;
        }
        if (null != mVideoSurface) {
            this.mVideoSurface.release();
            this.mVideoSurface = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the base activity's loading state whenever the screen leaves the foreground.
        this.setLoadingState(false);
        // The position is saved only if the video is playing; otherwise the value from an earlier
        // pause stays.
        if (null != this.mMediaPlayer && this.mMediaPlayer.isPlaying()) {
            this.mVideoLastPosition = this.mMediaPlayer.getCurrentPosition();
            this.mMediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only a paused player that had already been started. A destroyed player is null
        // and is skipped here; a new one is built when a texture becomes available.
        if (null != this.mMediaPlayer && !this.mMediaPlayer.isPlaying()) {
            if (mIsVideoPrepared) {
                this.mMediaPlayer.seekTo(this.mVideoLastPosition);
                this.mMediaPlayer.start();
            }
        }

        getAccountService().isLoggedIn(new IMLService.Callback2<Boolean, Throwable>() {
            @Override
            public void done(Boolean result, Throwable error) {
                if (result) {
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void fail(Throwable failed) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // On the initial referral session, the back key asks the user to confirm leaving the app
        // instead of just leaving this screen.
        if (getAccountService().getReferralIsInitialSession()) {
            showExitAppConfirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player and Surface even if the texture listener has not already done so.
        destroyIntroVideo();
        // Ends the auto-scroll with the screen: the first start, a running scroll, and the restart
        // that the end of the cancelled scroll posts.
        if (null != mViewPagerScrollTimer) {
            mViewPagerScrollTimer.cancel();
        }
        if (null != mAnimator) {
            mAnimator.cancel();
        }
        mViewPagerScrollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Any level other than the running levels and UI_HIDDEN switches to the fallback background.
        if (ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN != level
                && ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE != level
                && ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW != level
                && ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL != level) {
            showFallbackBackground();
        }
    }


    /**
     * Can be called from any thread, because the work goes through runOnUiThread, which runs it at
     * once when already on the UI thread. It is used after a failed player setup and on memory
     * trim.
     */
    private void showFallbackBackground() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Remove video surface and destroy the player.
                if (null != AccountLoginLanding.this.mVideoSurfaceView) {
                    // The player is destroyed only when the TextureView exists, since without that
                    // view no player is ever built.
                    AccountLoginLanding.this.mVideoSurfaceView.setVisibility(View.GONE);
                    destroyIntroVideo();
                }

                // Show a fallback background instead.
                if (null != mVideoFallbackBackground) {
                    mVideoFallbackBackground.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Resolves the account service on first use and caches it for both login checks and the back
     * key.
     */
    private IAccountService getAccountService() {
        if (null == mAccountService) {
            mAccountService = Injecter.account(getContext());
        }
        return mAccountService;
    }

    /**
     * The animator and its listeners are built only when none exists yet, and the pager width is
     * read once, at that point. The animator is started only if it is not already running.
     */
    private void startViewPagerAutoScroll(final ViewPager viewPager) {
        if (null == mAnimator) {
            // Runs from 0 to width - 1, so one move drags the pager by just under one page width.
            // For a pager 1080 pixels wide, the value goes from 0 to 1079 and the drags add up to
            // 1079 pixels.
            mAnimator = ValueAnimator.ofInt(0, viewPager.getWidth() - 1);
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    try {
                        // Resetting the applied position lets the next move count its differences
                        // from 0 again.
                        mViewPagerDragPosition = 0;
                        // Ending the fake drag hands the pager back so it can settle on a page.
                        if (viewPager.isFakeDragging()) viewPager.endFakeDrag();

                        // When no page lies further to the right, the pager is on its last page
                        // and scrolls smoothly back to the first.
                        if (!viewPager.canScrollHorizontally(1)) {
                            AccountLoginLanding.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        viewPager.setCurrentItem(0, true);
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }
                        // Chains the next move: after VIEW_PAGER_SCROLL_DELAY the same animator
                        // starts again, which begins a new fake drag.
                        mViewPagerScrollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AccountLoginLanding.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != animation) {
                                            try {
                                                animation.start();
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                });
                            }
                        }, VIEW_PAGER_SCROLL_DELAY);
                    } catch (Exception ex) {
                        // Fail-safe
                    }
                }

                @Override
                public void onAnimationCancel(final Animator animation) {
                    try {
                        if (viewPager.isFakeDragging()) viewPager.endFakeDrag();
                    } catch (Exception ex) {
                        // Fail-safe
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // Every move begins a fake drag. The update listener drags only while that
                    // drag is active, and the end and cancel listeners close it.
                    viewPager.beginFakeDrag();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Accelerating, so each move starts slowly and speeds up toward its end.
            mAnimator.setInterpolator(new AccelerateInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try {
                        // Updates are ignored while no fake drag is active.
                        if (viewPager.isFakeDragging()) {
                            int animationPosition = (null != valueAnimator) ? (Integer) valueAnimator.getAnimatedValue() : 0;
                            // Drags by the change since the last update, negated so the pages move
                            // toward the next one. With updates at 0, 300 and 700, the pager is
                            // dragged by 0, then -300, then -400.
                            int dragPosition = animationPosition - mViewPagerDragPosition;
                            mViewPagerDragPosition = animationPosition;
                            try {
                                viewPager.fakeDragBy(dragPosition * -1);
                            } catch (IndexOutOfBoundsException ex) {
                                Log.w(TAG, "Invalid index in fakeDragBy: " + dragPosition);
                            }
                        }
                    } catch (Exception ex) {
                        // Fail-safe
                    }
                }
            });
            mAnimator.setDuration(VIEW_PAGER_ANIMATION_DURATION);
            // Each start plays a single pass; the end listener, not a repeat count, arranges the
            // next one.
            mAnimator.setRepeatCount(0);
        }
        if (!mAnimator.isRunning()) {
            mAnimator.start();
        }
    }
}
