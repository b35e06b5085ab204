/*
 * Shows how many referral credits the user has and lets them redeem one credit or all of them.
 * onCreate wires two buttons to confirmation dialogs and starts updateCredits, which loads the
 * count into mUserTotalCredits and the label. A confirmed dialog comes back through
 * onActivityResult, which calls startRedeemCredits with 1 or the cached total. A successful
 * redemption shows the new expiry date and reloads the count.
 */
package com.meldano;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldano.model.Consumer;
import com.meldano.service.IAccountService;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.Injecter;
import com.meldano.util.MLDateUtils;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import java.util.Date;
import java.util.Locale;

public class ReferralRedeem extends MLActivity {


    private static final int RC_DIALOG_USE_ONE_CREDIT = 1900;
    private static final int RC_DIALOG_USE_ALL_CREDITS = 1901;
    /**
     * Holds 0 until the first getReferralCredits reply arrives. It fills the confirmation messages
     * and is the amount sent by the use-all action, so it must be refreshed after each redemption.
     */
    private int mUserTotalCredits;
    private TextView mLabelUserCredits;
    private IAccountService mAccountService;

    /**
     * @inheritDoc
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        View useAllButton = findViewById(R.id.referral_redeem_button_use_all_credits);
        if (useAllButton != null) {
            useAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message is formatted with the count cached at tap time, which may still
                    // be 0 if the load has not finished.
                    String message = getString(R.string.MessageReferralConfirmUseAllCredits, mUserTotalCredits);

                    new MLDialogHelper(getActivity())
                            .setBinaryChoice()
                            .setCancelable(true)
                            .setMessage(message)
                            .setTitle(R.string.LabelTitleMyAccount)
                            .setButtonText(R.string.ButtonLabelCancel, 0)
                            .setButtonText(R.string.ButtonLabelContinue, 1)
                            .setRequestCode(RC_DIALOG_USE_ALL_CREDITS)
                            .show();
                }
            });
        }


        View useButton = findViewById(R.id.referral_redeem_button_use_credit);
        if (useButton != null) {
            useButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Both dialogs use button index 1 for Continue, the value
                            // onActivityResult checks before redeeming.
                            String message = getString(R.string.MessageReferralConfirmUseCredit, mUserTotalCredits);

                            new MLDialogHelper(getActivity())
                                    .setBinaryChoice()
                                    .setCancelable(true)
                                    .setMessage(message)
                                    .setTitle(R.string.LabelTitleMyAccount)
                                    .setButtonText(R.string.ButtonLabelCancel, 0)
                                    .setButtonText(R.string.ButtonLabelContinue, 1)
                                    .setRequestCode(RC_DIALOG_USE_ONE_CREDIT)
                                    .show();
                        }
                    });

                }

            });
        }

        //Information text
        TextView information = (TextView) findViewById(R.id.referral_redeem_information);
        if (information != null) {
            String textTemplate = getString(R.string.LabelReferralRedeemInformation);
            // Formats the information text with the days each credit is worth, taken from
            // settings.
            String text = String.format(textTemplate, getSettings().getReferralDaysPerCredit());
            information.setText(text);
        }



        mLabelUserCredits = (TextView) findViewById(R.id.referral_redeem_label_user_credits);

        updateCredits();
    }


    /**
     * Shows the loading state, then fetches the credit count. On success it stores the count and
     * formats the label with the default locale. On failure it shows a toast and keeps the
     * previous count.
     */
    private void updateCredits() {
        setLoadingState(true);

        getAccountService().getReferralCredits(new IMLService.Callback<Integer>() {
            @Override
            public void done(Integer result) {
                setLoadingState(false);
                mUserTotalCredits = result;
                // The label is optional in the layout, so a missing view only skips display while
                // the count is still cached.
                if(mLabelUserCredits != null) {
                    mLabelUserCredits.setText(String.format(Locale.getDefault(), getString(R.string.LabelReferralUserCredits), mUserTotalCredits));
                }
            }

            @Override
            public void fail(Throwable error) {
                setLoadingState(false);
                MLUtil.showToast(getContext(), error.getMessage());
            }
        });
    }

    /**
     * Sends the number of credits to redeem and, on success, receives a Consumer whose expiry date
     * is shown to the user.
     */
    private void startRedeemCredits(int requestedCredits) {
        setLoadingState(true);
        getAccountService().referralRedeemCredit(requestedCredits, new IMLService.Callback<Consumer>() {
            @Override
            public void done(Consumer result) {
                setLoadingState(false);

                // getDateExpire is in seconds and Date needs milliseconds; the 1000L makes the
                // multiply run in long arithmetic, so large values do not overflow int. For
                // example, 86400 becomes 86,400,000.
                String normalDate = MLDateUtils.format(new Date(result.getDateExpire() * 1000L), "yyyy-MM-dd HH:mm");
                String message = String.format(getString(R.string.MessageReferralRedeemSuccess), normalDate);
                MLUtil.showMessageDialog(getContext(), message, getString(R.string.LabelTitleMyAccount), 0);
                // The server took credits, so the label and a later use-all request need the new
                // count.
                updateCredits();
            }

            @Override
            public void fail(Throwable error) {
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
    protected void setLoadingState(boolean loading) {
        super.setLoadingState(loading);
        showProgressModal(loading);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result 1 (Continue) redeems; cancelling either dialog does nothing.
        if (requestCode == RC_DIALOG_USE_ONE_CREDIT) {
            if (resultCode == 1) {
                startRedeemCredits(1);
            }
        } else if (requestCode == RC_DIALOG_USE_ALL_CREDITS) {
            if (resultCode == 1) {
                // Sends whatever count is cached at that moment, which is why startRedeemCredits
                // refreshes it after a success.
                startRedeemCredits(mUserTotalCredits);
            }
        }
    }

    private IAccountService getAccountService() {
        if (mAccountService == null) {
            mAccountService = Injecter.account(getContext());
        }
        return mAccountService;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.referral_redeem;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.LabelTitleInvite;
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
