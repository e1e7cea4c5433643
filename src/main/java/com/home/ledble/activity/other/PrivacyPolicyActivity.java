/*
 * Fills one text view with one of two string resources, chosen by the intent's "scene" extra.
 */
package com.home.ledble.activity.other;

import android.os.Bundle;
import android.widget.TextView;

import com.home.ledble.base.LedBleActivity;
import com.ledlamp.R;

/** Shows the service agreement (scene "ServiceAgreement") or the privacy policy (scene "PricavyPolicy"). */
public class PrivacyPolicyActivity extends LedBleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spannable);
        TextView content = findViewById(R.id.span_builder);
        // Any scene other than exactly ServiceAgreement, including a missing extra, shows the
        // privacy policy. Calling equals on the literal keeps a null extra from throwing.
        content.setText("ServiceAgreement".equals(getIntent().getStringExtra("scene"))
                ? R.string.service_agreement_text : R.string.privacy_policy_text);
    }
}
