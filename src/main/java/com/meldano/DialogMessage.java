/*
 * Builds a simple message dialog from the argument keys "text", "title", "binaryChoice",
 * "button0Text" and "button1Text". The first button dismisses with 0 and an optional second button
 * with 1. A missing or empty text falls back to a generic error message, and absent button texts
 * keep the layout's labels.
 */
package com.meldano;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldano.ui.base.MLDialog;
import com.meldano.util.MLUtil;

public class DialogMessage extends MLDialog {

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view from the base call is not used; this dialog inflates dialog_message itself and
		// returns that.
		View rootView = inflater.inflate(R.layout.dialog_message, container, false);

        Button button = (Button) rootView.findViewById(R.id.message_dialog_button0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(0);
            }
        });

        // Absent arguments are treated as an empty bundle, so every default below applies.
        Bundle params = getArguments();
        if (params == null) {
            params = new Bundle();
        }

        String message = params.getString("text", "");
        String title = params.getString("title", "");
        boolean binaryChoice = params.getBoolean("binaryChoice", false);

        String button0 = params.getString("button0Text");
        if (MLUtil.isNotEmpty(button0)) {
            button.setText(button0);
        }

        // The second button is shown and wired only when binaryChoice is true and button1Text is
        // not empty.
        if (binaryChoice) {
            String button1 = params.getString("button1Text");
            if (MLUtil.isNotEmpty(button1)) {
                Button button1View = (Button) rootView.findViewById(R.id.message_dialog_button1);
                button1View.setText(button1);
                button1View.setVisibility(View.VISIBLE);
                button1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss(1);
                    }
                });
            }
        }

        // An empty or missing text shows the generic error message instead of an empty dialog.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.MessageAnErrorOccurred);
        }

        TextView messageView = (TextView) rootView.findViewById(R.id.message_dialog_text);
        messageView.setText(message);

        // A non-empty title replaces the dialog's title, but only when a Dialog is attached.
        if (MLUtil.isNotEmpty(title)) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setTitle(title);
            }
        }

		return rootView;
	}

    @Override
    protected int getTitleResourceId() {
        return R.string.LabelTitleInformation;
    }

    @Override
	protected int getLayoutResourceId() {
		return R.layout.dialog_message;
	}
}
