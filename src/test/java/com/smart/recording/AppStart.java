package com.smart.recording;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.vending.billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the launcher screen, SessionActivity, under Robolectric (the host here) with the
 * billing stand-in bound in place of the store app, and prints what the screen shows. Its name
 * keeps it out of the test run; the README runs it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // This binds the intent the app uses to reach billing to StoreBillingService, so the
        // binding resolves without the store app.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", StoreBillingService.class.getName()), new StoreBillingService());
        SessionActivity activity = Robolectric.buildActivity(SessionActivity.class).setup().get();

        System.out.println(((Button) activity.findViewById(R.id.header_text)).getText());
        LinearLayout sessions = (LinearLayout) activity.findViewById(R.id.dynamic);
        for (int i = 0; i < sessions.getChildCount(); i++) {
            if (sessions.getChildAt(i).getId() != View.NO_ID) {
                // Runs of whitespace collapse so that each button's two lines print on one line.
                System.out.println("  " + ((Button) sessions.getChildAt(i)).getText().toString().trim().replaceAll("\\s+", " "));
            }
        }
        System.out.println(((Button) activity.findViewById(R.id.start_listening_button)).getText());
    }
}
