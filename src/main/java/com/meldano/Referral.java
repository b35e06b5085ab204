/*
 * Runs the referral screen, where a logged-in user drags a slider to the end to share an invite
 * link or opens the teacher and redeem screens. onCreate starts an asynchronous login check whose
 * result sets isLoggedIn, and every action is gated on that flag. A full slide runs
 * startShareReferral, which asks the account service whether inviting is allowed, then
 * doShareReferral builds a Branch link and opens the share sheet. Guest users get a dialog whose
 * answer returns through onActivityResult, either to login or closing the screen. A static helper
 * shows the upsell dialog at most once per process.
 */
package com.meldano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.meldano.exception.MLException;
import com.meldano.service.IAccountService;
import com.meldano.service.IMLService;
import com.meldano.service.ISettingsService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

/**
 * Activity that manages the referral feature.
 */
public class Referral extends MLActivity {

    protected static final String TAG = Referral.class.getName();

    /**
     * Static, so it is shared by every instance and stays true until the process ends; only
     * showReferralUpsellDialog reads or sets it.
     */
    private static boolean HAS_SHOWN_REFERRAL_UPSELL_DIALOG = false;
    /**
     * Passed to the not-logged-in dialog so its answer can be recognised in onActivityResult.
     */
    private static final int RC_DIALOG_RETURN_TO_ACCOUNT_LOGIN = 1306;

    private TextView mSeekBarLabel;
    private SeekBar mSeekBar;
    /**
     * Stays false until the asynchronous login check in onCreate answers, so taps and slides made
     * before then act as if the user were a guest.
     */
    boolean isLoggedIn;

    private IAccountService mAccountService;
    /**
     * Set for the whole check-then-share chain and cleared on every outcome, so a second full
     * slide during a share does nothing.
     */
    private boolean mShareInProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks the account service for login state; the reply fills isLoggedIn and, for a guest,
        // shows the dialog that leads to login or closes the screen.
        getAccountService().isLoggedIn(new IMLService.Callback2<Boolean, Throwable>() {

            @Override
            public void done(Boolean loggedIn, Throwable error) {
                isLoggedIn = loggedIn;

                if (!loggedIn) {
                    showNotLoggedInDialog();
                }
            }

            @Override
            public void fail(Throwable error) {
                // A failed check only shows the error message; isLoggedIn stays false, so the
                // buttons and slider stay inert.
                MLUtil.showMessageDialog(getContext(), error.getLocalizedMessage());
            }
        });

        mSeekBarLabel = (TextView) findViewById(R.id.referral_seekbar_label);
        mSeekBar = (SeekBar) findViewById(R.id.referral_seekbar);
        // The slider acts as a slide-to-share control with range 0 to 100 and a resting position
        // of 2, slightly off the left edge.
        mSeekBar.setMax(100);
        mSeekBar.setProgress(2);


        //Teacher button
        View buttonTeacher = findViewById(R.id.referral_button_teacher);
        if (buttonTeacher != null) {
            buttonTeacher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLoggedIn) {
                        getNav().navigateTo(ReferralTeacher.class);
                    }
                }
            });
        }

        //Points button
        View buttonPoints = findViewById(R.id.referral_button_points);
        if (buttonPoints != null) {
            buttonPoints.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLoggedIn) {
                        getNav().navigateTo(ReferralRedeem.class);
                    }
                }
            });
        }

        //Information text
        TextView information = (TextView) findViewById(R.id.referral_information);
        if (information != null) {
            String infoText = getString(R.string.LabelReferralInformation);
            information.setText(String.format(infoText, getSettings().getReferralDaysPerCredit(),
                    getSettings().getReferralMaxInvites()));
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The hint label hides past 25 and shows again below 25; at exactly 25 it keeps
                // its previous state. For example, sliding 30 then 25 leaves it hidden.
                if (progress > 25) {
                    mSeekBarLabel.setVisibility(View.GONE);
                } else if (progress < 25) {
                    mSeekBarLabel.setVisibility(View.VISIBLE);
                }

                // Only the end position 100 triggers the share. The thumb is snapped back to 2
                // first, which calls this listener again with 2 and makes the label visible.
                if (progress > 99) {
                    mSeekBar.setProgress(2);
                    if (isLoggedIn) {
                        // Guests get the login dialog instead, since sharing needs an account.
                        startShareReferral();
                    } else {
                        showNotLoggedInDialog();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb anywhere short of the end returns it to the rest position,
                // so a partial slide never stays.
                mSeekBar.setProgress(2);
            }
        });


    }

    /**
     * Button 0 cancels and button 1 goes to account setup; onActivityResult reads the chosen index
     * under RC_DIALOG_RETURN_TO_ACCOUNT_LOGIN.
     */
    private void showNotLoggedInDialog() {
        new MLDialogHelper(getActivity())
                .setBinaryChoice()
                .setMessage(R.string.NoAccountMessageTestPremium)
                .setTitle(R.string.LabelTitleNoMyAccount)
                .setButtonText(R.string.ButtonLabelCancel, 0)
                .setButtonText(R.string.LabelTitleNoAccount, 1)
                .setRequestCode(RC_DIALOG_RETURN_TO_ACCOUNT_LOGIN)
                .show();
    }

    /**
     * Chains the permission check and the share. Each of the three end paths (share done, share
     * failed, check failed) clears mShareInProgress and the loading state, so none of them leaves
     * the screen stuck under the progress modal.
     */
    private void startShareReferral() {
        if (mShareInProgress) {
            return;
        }
        mShareInProgress = true;
        setLoadingState(true);
        checkIfUserCanShare(new IMLService.Callback<Void>() {
            @Override
            public void done(Void result) {
                doShareReferral(new IMLService.Callback<Boolean>() {
                    @Override
                    public void done(Boolean result) {
                        mShareInProgress = false;
                        setLoadingState(false);
                        // false means the share sheet was dismissed without sharing, so only a
                        // real share shows the success toast.
                        if (result) {
                            MLUtil.showToast(getContext(), R.string.MessageReferralShareSuccess);
                        }
                    }

                    @Override
                    public void fail(Throwable error) {
                        mShareInProgress = false;
                        setLoadingState(false);
                        MLUtil.showMessageDialog(
                                getContext(),
                                error.getLocalizedMessage(),
                                getString(R.string.LabelTitleError),
                                0
                        );
                    }
                });
            }

            @Override
            public void fail(Throwable error) {
                mShareInProgress = false;
                setLoadingState(false);
                MLUtil.showMessageDialog(
                        getContext(),
                        error.getLocalizedMessage(),
                        getString(R.string.LabelTitleError),
                        0
                );
            }
        });
    }

    /**
     * Adapts the account service's invite check to the caller's callback. A failure carries the
     * reason inviting is refused, and that reason is shown in the error dialog.
     */
    private void checkIfUserCanShare(final IMLService.Callback<Void> callback) {
        getAccountService().referralUserInviteAllowed(new IMLService.Callback<Void>() {
            @Override
            public void done(Void result) {
                callback.done(null);
            }

            @Override
            public void fail(Throwable error) {
                callback.fail(error);
            }
        });
    }

    private void doShareReferral(final IMLService.Callback<Boolean> callback) {
        // Builds the canonical identifier from the device id, so repeated shares from one device
        // describe the same content object.
        String uniqueId = "android_" + getSettings().getUniqueDeviceId();
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier(uniqueId)
                .setTitle(getString(R.string.LabelTitleReferralShare))
                .setContentDescription(getString(R.string.MessageReferralShare))
                .setContentImageUrl("https://site.example/images/logo-darkblue.png")
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

        // These link properties are reused for both the short link and the share sheet, so both
        // carry the same feature tag and redirect targets.
        final LinkProperties linkProperties = new LinkProperties()
                .setFeature("sharing")
                .addControlParameter("$desktop_url", "https://site.example")
                .addControlParameter("$ios_url", "links.example")
                .addControlParameter("$android_url", "links.example")
                .addControlParameter("$email_subject", "Premium gratis");

        // Link creation is asynchronous. An error is wrapped in an MLException with the library's
        // message and code and ends the chain; otherwise the share sheet opens from the callback.
        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error != null) {
                    callback.fail(new MLException(error.getMessage(), error.getErrorCode()));
                    return;
                }

                // Styles the share sheet with system menu icons for the copy-link and more-options
                // entries, full width, with its own title.
                ShareSheetStyle ss = new ShareSheetStyle(Referral.this,
                        getString(R.string.LabelTitleReferralShare), // title
                        getString(R.string.MessageReferralShare)) // description
                        .setCopyUrlStyle(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_send, null),
                                getString(R.string.ButtonLabelShareCopyLink),
                                getString(R.string.MessageShareLinkCopy))
                        .setMoreOptionStyle(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_search, null), getString(R.string.ButtonLabelShareShowMore))
                        .setAsFullWidthStyle(true)
                        .setSharingTitle(getString(R.string.ButtonLabelShare));

                branchUniversalObject.showShareSheet(getActivity(),
                        linkProperties,
                        ss,
                        new Branch.BranchLinkShareListener() {
                            @Override
                            public void onShareLinkDialogLaunched() {

                            }

                            @Override
                            public void onShareLinkDialogDismissed() {
                                // A dismissed sheet is reported as done(false), letting
                                // startShareReferral clear its flag and loading state without a
                                // toast.
                                callback.done(false);

                            }

                            @Override
                            public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
                                // Analytics records the share only after a response without an
                                // error, right after the success callback.
                                if (error != null) {
                                    callback.fail(new MLException(error.getMessage(), error.getErrorCode()));
                                } else {
                                    callback.done(true);
                                    getAnalytics().referralShared();
                                }
                            }

                            @Override
                            public void onChannelSelected(String channelName) {

                            }
                        });
            }
        });
    }

    /**
     * Displays the upsell referral dialog. Convenience method to call {@link #showReferralUpsellDialog(Context, int, Bundle)}.
     *
     * @param context context to use
     */
    public static void showReferralUpsellDialog(Context context) {
        // Uses request code 0 and an empty argument bundle.
        showReferralUpsellDialog(context, 0, new Bundle());
    }

    /**
     * Shows the referral upsell dialog once per app run, unless the feature is disabled,
     * the user has hidden it or the app is premium.
     *
     * @param context     context to use
     * @param requestCode request code to use in callback
     * @param args        arguments to supply dialog
     */
    public static void showReferralUpsellDialog(Context context, int requestCode, Bundle args) {
        // The settings feature flag is checked first, so with referral disabled nothing else is
        // read.
        if (!isReferralEnabled(context)) {
            return;
        }

        //This will show the upselling referral dialog, but only once per app run
        ISettingsService settings = Injecter.settings(context);
        boolean hideDialog = settings.getReferralUpsellHide();
        boolean isPremium = settings.isAppPremium();
        // The dialog appears only if it has not been shown in this process, the user has not
        // hidden it, and the app is not premium. The flag is set after show, so a skipped call
        // leaves a later call free to show it.
        if (!HAS_SHOWN_REFERRAL_UPSELL_DIALOG && !hideDialog && !isPremium) {
            new MLDialogHelper(context)
                    .setRequestCode(requestCode)
                    .show(new DialogReferralUpsell(), args);
            HAS_SHOWN_REFERRAL_UPSELL_DIALOG = true;
        }
    }

    private static boolean isReferralEnabled(Context context) {
        ISettingsService settings = Injecter.settings(context);
        return settings.isReferralEnabled();
    }

    @Override
    protected void setLoadingState(boolean loading) {
        // Besides the base behaviour, loading shows a blocking progress modal, which prevents
        // interaction while a check or share runs.
        super.setLoadingState(loading);
        showProgressModal(loading);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_DIALOG_RETURN_TO_ACCOUNT_LOGIN) {
            // 1 is the index given to the account-setup button; any other result, including
            // cancel, finishes the activity because the screen is useless without login.
            if (resultCode == 1) {
                getNav().navigateTo(AccountLoginLanding.class);
            } else {
                finish();
            }
        }
    }

    private IAccountService getAccountService() {
        // The account service is fetched once on first use and cached for the activity's lifetime.
        if (mAccountService == null) {
            mAccountService = Injecter.account(getContext());
        }
        return mAccountService;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.referral;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.Empty;
    }

    @Override
    protected boolean allowTopBarProgressBar() {
        return true;
    }

    @Override
    protected boolean allowDefaultMenuItems() {
        return true;
    }
}
