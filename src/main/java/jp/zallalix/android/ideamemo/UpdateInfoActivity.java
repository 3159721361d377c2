/*
 * Shows update notes in a scrollable text view and offers three buttons that each open a store
 * listing URL in another app. onCreate inflates the layout before looking up its views, joins
 * three string resources into the notes text, and gives each button a listener that passes one
 * fixed URL to openUrl.
 */
package jp.zallalix.android.ideamemo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UpdateInfoActivity extends AppCompatActivity {
    /**
     * Wraps the URL in an ACTION_VIEW intent so the system chooses an app that can display it,
     * such as a browser.
     */
    void openUrl(String urlString) {
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
    }

    private final String appurl1 = "https://play.google.com/store/apps/details?id=jp.zallalix.android.prenotes";
    private final String appurl2 = "https://play.google.com/store/apps/details?id=jp.zallalix.android.web";
    private final String appurl3 = "https://play.google.com/store/apps/details?id=jp.zallalix.android.notepad";
    private final String appurl4 = "https://play.google.com/store/apps/details?id=jp.zallalix.android.birthday";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the lookups below return null.
        setContentView(R.layout.activity_update_info);

        TextView update_view = findViewById(R.id.text_update);
        // Lets the TextView scroll its own text when the joined messages are taller than the view.
        update_view.setMovementMethod(new ScrollingMovementMethod());
        // The first two messages are joined with no separator, and a blank line sets the full
        // message apart.
        update_view.setText(getString(R.string.update_recent) + getString(R.string.update_message_small) + "\n\n" + getString(R.string.update_message));

        View app1_btn = findViewById(R.id.btn_app1);
        app1_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(appurl4);
            }
        });
        View app2_btn = findViewById(R.id.btn_app2);
        app2_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(appurl2);
            }
        });
        View app3_btn = findViewById(R.id.btn_app3);
        app3_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(appurl3);
            }
        });
    }
}
