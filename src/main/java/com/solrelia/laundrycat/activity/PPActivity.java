/*
 * Fills the shared text-page layout with the privacy policy title and body from string resources.
 */
package com.solrelia.laundrycat.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelia.laundrycat.R;

/**
 * The privacy policy.
 */
public class PPActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);

        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.privacy_policy);
        ((TextView) findViewById(R.id.pageText)).setText(R.string.privacy_policy_text);
    }
}
