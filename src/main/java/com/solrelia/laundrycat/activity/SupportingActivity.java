/*
 * Fills the shared text-page layout with the support title and a body made of the support text, a
 * blank line, then the support e-mail string.
 */
package com.solrelia.laundrycat.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelia.laundrycat.R;

/**
 * How to reach support.
 */
public class SupportingActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);

        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.support);
        ((TextView) findViewById(R.id.pageText)).setText(String.format("%s\n\n%s", getString(R.string.support_text), getString(R.string.support_email)));
    }
}
