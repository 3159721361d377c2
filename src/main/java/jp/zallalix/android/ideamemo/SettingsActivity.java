package jp.zallalix.android.ideamemo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts MySettingsFragment, which saves each change itself. MainActivity reads the settings again
 * when this screen returns.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the FragmentManager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, MySettingsFragment.newInstance())
                    .commit();
        }
    }
}
