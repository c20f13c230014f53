/*
 * Shows a single e-mail address taken from a string resource, and its button opens a mail app
 * through a chooser, addressed to that same resource.
 */
package com.gartavio.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartavio.lovely.R;

/**
 * Contact page: the service e-mail address and a button that writes to it.
 */
public class ContactUsActivity extends AbstractBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        setTitleResource(R.string.activity_contact_us_title);

        TextView emailText = (TextView) findViewById(R.id.tvContactEmail);
        emailText.setText(getString(R.string._email_address_code));

        findViewById(R.id.btnSendMail).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle e-mail; the text
        // view uses the same resource, so both show one address.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string._email_address_code)));
        startActivity(Intent.createChooser(intent, getString(R.string.contact_us_send_mail)));
    }
}
