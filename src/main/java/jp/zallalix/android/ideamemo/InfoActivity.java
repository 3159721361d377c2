/*
 * Opens a screen that shows the HTML from the "html" extra as styled text in a padded, scrollable
 * view built in code, with no layout file.
 */
package jp.zallalix.android.ideamemo;

import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the HTML text passed in the "html" extra, scrollable.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 16 dp turned into pixels: at density 2.0 this gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(Html.fromHtml(getIntent().getStringExtra("html"), Html.FROM_HTML_MODE_LEGACY));

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
