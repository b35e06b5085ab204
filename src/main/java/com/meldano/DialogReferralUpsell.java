/*
 * Offers the referral program in a cancelable dialog. Continue opens the Referral screen and sets
 * the host activity's result to OK. Cancel sets the result to CANCEL, and both dismiss. A checkbox
 * writes to the settings whether this upsell should be hidden.
 */
package com.meldano;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.meldano.ui.base.MLDialog;

public class DialogReferralUpsell extends MLDialog {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Each control is wired only if the layout contains it.
        if (rootView != null) {
            View button = rootView.findViewById(R.id.dialog_referral_upsell_button_continue);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigation starts first; the result is then set on the host activity, so
                        // that activity returns RESULT_CODE_OK when it finishes.
                        getNav().navigateTo(Referral.class);
                        getActivity().setResult(RESULT_CODE_OK);
                        dismiss();
                    }
                });
            }

            View buttonCancel = rootView.findViewById(R.id.dialog_referral_upsell_button_cancel);
            if (buttonCancel != null) {
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().setResult(RESULT_CODE_CANCEL);
                        dismiss();
                    }
                });
            }

            CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.dialog_referral_upsell_checkbox_dont_show);
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each toggle is written at once, so unchecking before closing undoes the
                        // setting.
                        getSettings().setReferralUpsellHide(isChecked);
                    }
                });
            }
        }

        // Back or a tap outside closes the dialog without either button, and no result is set
        // here.
        setCancelable(true);

		return rootView;
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.LabelTitleTryPremium;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.dialog_referral_upsell;
	}
}
