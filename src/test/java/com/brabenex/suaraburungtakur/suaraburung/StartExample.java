package com.brabenex.suaraburungtakur.suaraburung;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: Robolectric, as the host, launches the launcher and prints what its screen shows, then opens the
 * row given by -Drow=N (0 if none), runs the services it starts and binds (ServiceHost), and prints that screen's
 * texts. Run with: mvn -q test -Dtest=StartExample [-Drow=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== " + home.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  [" + i + "] " + list.getItemAtPosition(i));
        }
        int row = Integer.getInteger("row", 0);
        list.performItemClick(null, row, row);
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        host.runServices();
        System.out.println("== opened " + opened.getClass().getSimpleName());
        print(opened.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
