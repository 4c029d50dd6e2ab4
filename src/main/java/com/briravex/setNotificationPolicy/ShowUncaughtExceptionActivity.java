/*
 * Crash report screen: it shows a warning dialog and, if the user presses send, opens a share
 * chooser with a plain-text report made of blank lines for comments, app and device details, and
 * the stack trace passed as an extra. The static show() starts it unless the same trace was
 * already shared in this process. The activity finishes when the dialog is dismissed without
 * sending, or when the chooser returns. The nested Common.Device helpers read device details from
 * Build and SystemClock.
 */
package com.briravex.setNotificationPolicy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class ShowUncaughtExceptionActivity extends AppCompatActivity {
    public static final String EXTRA_EXCEPTION_TRACE = "exception-trace";
    /**
     * Request code marking the chooser launch so onActivityResult can recognize its return.
     */
    private static final int CREATE_SHARE_WITH_CHOOSER = Main.getInmutableNumber(ShowUncaughtExceptionActivity.class.getName(), "createShareWithChooser");
    /**
     * Static, so it spans every instance in the process; show() skips any trace already listed
     * here.
     */
    private static final List<String> iAlreadySendTraces = new ArrayList<>();
    /**
     * iDialogShown stops onResume from reopening the dialog after returning from the chooser; the
     * second flag keeps the dismiss listener from finishing while sharing.
     */
    private boolean iDialogShown = false, iDoNotFinishActivityOnDialogDismissed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!iDialogShown) {
            showMessageDialog();
            iDialogShown = true;
        }
    }

    private void sendData() {
        String trace = null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "feedback@app-support.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.uncaught_exception));
        List<String> tokens = new ArrayList<>();
        tokens.add(" ");
        // A space line, five empty lines and another space line leave room for the user to type
        // above the comment marker and separator.
        for (int i=0; i<5; i++) tokens.add("");
        tokens.add(" ");
        tokens.add(getString(R.string.please_add_your_comments_above_this_line));
        tokens.add(" ");
        tokens.add("-------------------------------------------------------------------------------");
        tokens.add(" ");
        tokens.add(String.format("App version: %s", getString(R.string.app_version)));
        tokens.add(String.format("Android version: %s (%d)", Common.Device.getAndroidVersion(), Build.VERSION.SDK_INT));
        tokens.add(String.format("Device model: %s (%s)", Common.Device.getModel(), Common.Device.getManufacturer()));
        tokens.add(" ");
        tokens.add("Uncaught exception stack trace");
        tokens.add(" ");
        if (getIntent().hasExtra(EXTRA_EXCEPTION_TRACE)) {
            trace = getIntent().getStringExtra(EXTRA_EXCEPTION_TRACE);
            tokens.add(trace);
        }
        intent.putExtra(Intent.EXTRA_TEXT, StringUtilities.join(tokens, "\n"));
        intent.setType("application/txt");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.share_with_title)), CREATE_SHARE_WITH_CHOOSER);
        // Recorded after the chooser starts, once only, whether or not the user completes the
        // share.
        if ((trace != null) && (!iAlreadySendTraces.contains(trace))) iAlreadySendTraces.add(trace);
    }

    private void showMessageDialog() {
        ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.uncaught_exception_warning));
        dialog.setTitle(R.string.uncaught_exception);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.send_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        iDoNotFinishActivityOnDialogDismissed = true;
                        sendData();
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing without pressing send ends the activity at once; after send,
                // finishing waits for onActivityResult.
                if (!iDoNotFinishActivityOnDialogDismissed) finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes on any result code, so cancelling the chooser also closes the screen.
        if (requestCode ==  CREATE_SHARE_WITH_CHOOSER) finish();

    }

    public static void show(Context context, List<String> trace) {
        // Joined with "\n" just as the extra is stored, so the duplicate check compares identical
        // strings.
        String stack = StringUtilities.join(trace, "\n");
        if (!iAlreadySendTraces.contains(stack)) {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
            context.startActivity(new Intent(context, ShowUncaughtExceptionActivity.class).
                    putExtra(EXTRA_EXCEPTION_TRACE, stack).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static class Common {
        public static final int USE_INTEGER_VALUE = 1;
        public static final int USE_FLOAT_OR_INTEGER_VALUE = 2;

        public static class Device {
            public static String getManufacturer() {
                return (Build.MANUFACTURER != null ? Build.MANUFACTURER : Build.BRAND);
            }

            public static String getModel() {
                String manufacturer = getManufacturer();
                String model = Build.MODEL;
                // Strips a leading manufacturer prefix, case-sensitively: manufacturer "ABC" with
                // model "ABC 5" gives " 5", the space kept.
                return (model.startsWith(manufacturer) ? model.substring(manufacturer.length()) : model);
            }

            public static String getAndroidVersion() {
                return Build.VERSION.RELEASE;
            }

            public static String getSecurityPatchDate() {
                return Build.VERSION.SECURITY_PATCH;
            }

            public static long getTimeSinceBoot() {
                return SystemClock.elapsedRealtime();
            }

            public static long getDeepSleepTime() {
                // elapsedRealtime counts deep sleep and uptimeMillis does not, so 10,000 ms since
                // boot with 7,000 ms awake gives 3,000 ms asleep.
                return SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
            }
        }
    }
}
