/*
 * Lets a user send a ready-made recommendation email to a teacher. The address comes from
 * mInputEmail, which also hides the keyboard when it loses focus. The send button builds an
 * ACTION_SEND intent with a fixed subject and body, adds an HTML body from getHtmlBody on newer
 * platforms, and opens a chooser so the user picks the mail app.
 */
package com.meldano;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.meldano.ui.base.MLActivity;
import com.meldano.util.MLUtil;

public class ReferralTeacher extends MLActivity {

    /**
     * @inheritDoc
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned here but declared further down; the send handler reads it, so the layout must
        // contain this input.
        mInputEmail = (EditText) findViewById(R.id.referral_teacher_input_email);
        if (mInputEmail != null) {

            mInputEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // Hides the keyboard on focus loss so it does not stay over the send
                        // button.
                        hideKeyboard(v);
                    }
                }
            });
        }

        View send = findViewById(R.id.referral_teacher_button_send);
        if (send != null) {
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String email = mInputEmail.getText().toString();
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/html");
                    // EXTRA_EMAIL expects an array; the typed text goes in unvalidated as the only
                    // recipient, so an empty field still opens the chooser.
                    i.putExtra(Intent.EXTRA_EMAIL,  new String[] {email});
                    i.putExtra(Intent.EXTRA_SUBJECT, "Examplo läromedel");
                    i.putExtra(Intent.EXTRA_TEXT, "Jag vill upplysa dig om Examplo, ett gratis läromedel i matematik som följer läroplanen. Jag med många andra elever använder det. Vår skola bör titta på det. Man kan studera online, via telefon och läsplatta. Läs mer på www.site.example/for-skolor/ Mvh");
                    // EXTRA_HTML_TEXT exists only from Jelly Bean, so older devices get just the
                    // plain-text body.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        i.putExtra(Intent.EXTRA_HTML_TEXT, getHtmlBody());
                    }
                    // The chooser lets the user pick which app sends the message instead of going
                    // straight to a default.
                    startActivity(Intent.createChooser(i, getString(R.string.ButtonLabelSend)));
                }
            });
        }
    }

    private EditText mInputEmail;

    private String getHtmlBody() {
        // Wraps a logo image and the getTextBody text in one h1 heading.
        return "<h1><img width=\"100\" src=\"https://site.example/images/logo-120x120.png\">" + getTextBody() + "</h1>";
    }

    public void hideKeyboard(View v) {
        MLUtil.hideKeyboard(getContext(), v);
    }

    private String getTextBody() {
        return "";
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.referral_teacher;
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
