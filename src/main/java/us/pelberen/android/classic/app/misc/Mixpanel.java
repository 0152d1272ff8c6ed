/*
 * Holds static analytics hooks: logEvent accepts an event name and properties, and app_launched
 * asks the user once whether usage may be logged. The answer is stored as the boolean preference
 * "log_event" in the default shared preferences. The dialog is built only while that key is
 * absent, so either button keeps it from showing again.
 */
package us.pelberen.android.classic.app.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public class Mixpanel {
    public static void logEvent(final Context context, String event, Map<String,String> properties)  {
        // FIXME: This still needs Mixpanel integrated...
    }

    public static void app_launched(Context context) {
        final SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);

        // Any stored answer, yes or no, skips the prompt; only a missing key shows it.
        if (!prefs.contains("log_event")) {
            // The context must be an Activity, because its window manager supplies the screen
            // width.
            Activity activity = (Activity)context;

            WindowManager wm = activity.getWindowManager();
            Display display = wm.getDefaultDisplay();

            int width = display.getWidth();

            final Dialog dialog = new Dialog(context);

            dialog.setTitle("Help Improve Fresh Comics?");

            LinearLayout ll = new LinearLayout(context);

            ll.setOrientation(LinearLayout.VERTICAL);

            TextView tv = new TextView(context);

            tv.setText("Would you like to help improve this app by sharing how you use it with the development team? All data collection is silent & automatic.\n\nNo personal information will ever be transmitted.");
            // Sizes the message to the screen width minus 40 pixels so it fits inside the dialog's
            // margins.
            tv.setWidth(width - 40);

            ll.addView(tv);

            // After addView the text view holds LinearLayout params, which support margins, so
            // this cast succeeds.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)tv.getLayoutParams();

            tv.setPadding(0, 0, 0, 0);

            mlp.setMargins(10, 0, 10, 10);

            LinearLayout hl = new LinearLayout(context);

            hl.setOrientation(LinearLayout.HORIZONTAL);
            hl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);

            // Both buttons share these params, so equal weights split the row in half.
            params.weight = .5f;

            Button yes = new Button(context);

            yes.setText("Yes");

            yes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putBoolean("log_event", true);

                    // commit writes synchronously, so the answer is stored before the dialog
                    // closes.
                    editor.commit();

                    dialog.dismiss();
                }
            });

            yes.setLayoutParams(params);

            hl.addView(yes);

            Button no = new Button(context);

            no.setText("No");

            no.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putBoolean("log_event", false);

                    editor.commit();

                    dialog.dismiss();
                }
            });

            no.setLayoutParams(params);
            
            hl.addView(no);

            ll.addView(hl);

            dialog.setContentView(ll);

            // Cancelling the dialog without pressing a button leaves the key unset, so the prompt
            // returns on the next call.
            dialog.show();
        }
    }
}
