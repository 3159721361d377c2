/*
 * Builds the support screen from activity_support and wires four buttons to actions: composing a
 * support email, opening the update-info and credits screens, and showing a two-page hint dialog.
 * The email path fills a mailto intent with a subject and a device summary from appInfoString, and
 * shows an alert instead when no app can handle it. The hint flow starts at page 0 in showHint,
 * which registers this activity as listener, and tappedNext opens page 1 under the same fragment
 * tag.
 */
package jp.zallalix.android.ideamemo;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import jp.zallalix.android.ideamemo.dialog.HintDialogFragment;

/**
 * Activity that shows the list of support menu items.
 */
public class SupportActivity
        extends AppCompatActivity
        implements HintDialogFragment.HintDialogFragmentListener
{
    /**
     * The method for sending an email to support team.
     */
    void openEmail()
    {
        String[] addrs = new String[]{"support@app.example"};

        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps, while the
        // recipient goes in EXTRA_EMAIL rather than in the URI.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, addrs);
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_mail_title));
        i.putExtra(Intent.EXTRA_TEXT, appInfoString());

        // resolveActivity returns null when no installed app accepts the intent; checking first
        // avoids the ActivityNotFoundException that startActivity would throw and shows a closable
        // message instead.
        if(i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        }else{
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.Message))
                    .setMessage(getString(R.string.support_nomail))
                    .setNegativeButton(getString(R.string.dialog_close), null)
                    .show();
        }
    }

    /**
     * The method for making app information.
     */
    String appInfoString()
    {
        // The result is placed in the mail body, e.g. on API level 30 the sdk line reads "sdk:
        // 30", followed by the device model, a divider and a blank line so the user's own text
        // starts below the block.
        String sdkversion = String.valueOf(Build.VERSION.SDK_INT);

        String info = "";
        info+= "+ Information +\n";
        info+= "version: 1.5.3\n";
        info+= "sdk: " + sdkversion + "\n";
        info+= "device: " + Build.MODEL + "\n";
        info+= "-----------------------\n";
        info+= "\n";

        return info;
    }

    /**
     * The method for open "what's news" activity.
     */
    void openUpdate()
    {
        Intent intent = new Intent(this, UpdateInfoActivity.class);  // go to UpdateInfoActivity.
        startActivity(intent);
    }
    /**
     * The method for opening "credits" activity.
     */
    void openInfo()
    {
        Intent intent = new Intent(this, InfoActivity.class);        // go to InfoActivity.
        // InfoActivity receives the credits markup as a string extra under the "html" key.
        intent.putExtra("html", getString(R.string.credithtml));
        startActivity(intent);
    }

    /**
     * The method for processing next button on hint view.
     */
    @Override
    public void tappedNext(int position) {
        // Opens the second hint page as a new non-cancelable dialog; unlike showHint, no listener
        // is set on this one.
        final HintDialogFragment dialog = HintDialogFragment.newInstance(1);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "hintdialog");

    }

    /**
     * The method for showing hint view to user.
     */
    void showHint()
    {
        // setCancelable(false) keeps back presses and outside taps from dismissing the first page,
        // and registering this activity lets that page's Next tap reach tappedNext.
        final HintDialogFragment dialog = HintDialogFragment.newInstance(0);
        dialog.setCancelable(false);
        dialog.setOnHintDialogFragmentListener(SupportActivity.this);
        dialog.show(getSupportFragmentManager(), "hintdialog");
    }
    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, or they find no
        // buttons.
        setContentView(R.layout.activity_support);

        findViewById(R.id.buttonEmail).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openEmail();
            }
        });
        findViewById(R.id.buttonUpdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openUpdate();
            }
        });
        findViewById(R.id.buttonInfo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openInfo();
            }
        });
        findViewById(R.id.buttonShowHelp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showHint();
            }
        });
    }
}
