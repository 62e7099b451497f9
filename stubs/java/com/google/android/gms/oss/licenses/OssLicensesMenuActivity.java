// Stand-in for Google Play services' OSS licences screen (com.google.android.gms:play-services-oss-licenses):
// a plain screen with the title set through setActivityTitle and the libraries the app ships.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity
{
    /**
     * A fixed list in this stub; the Play services screen lists the licences its Gradle plugin
     * gathered at build time and opens each text when tapped.
     */
    private static final String[] LIBRARIES = {
            "AndroidX (activity, appcompat, constraintlayout, core, drawerlayout, fragment, lifecycle, recyclerview, swiperefreshlayout and others): Apache License 2.0",
            "Material Components for Android: Apache License 2.0",
            "Glide: BSD, part MIT and Apache License 2.0",
            "Lottie for Android: Apache License 2.0",
            "Sentry SDK for Android: MIT License",
            "Firebase Analytics and Google Play services tasks: Android Software Development Kit License",
            "OkHttp and Okio: Apache License 2.0",
            "Gson: Apache License 2.0",
            "Joda-Time: Apache License 2.0",
            "Kotlin standard library and coroutines: Apache License 2.0"
    };

    private static String activityTitle = "Open source licenses";

    public static void setActivityTitle(String title)
    {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(activityTitle);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFitsSystemWindows(true);

        TextView title = new TextView(this);
        title.setText(activityTitle);
        title.setTextSize(22);
        title.setPadding(32, 32, 32, 16);
        layout.addView(title);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        layout.addView(list);

        setContentView(layout);
    }
}
