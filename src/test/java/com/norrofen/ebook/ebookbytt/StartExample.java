/*
 * Starts the server, finds the launcher activity through the package manager's launch intent, and
 * builds it under Robolectric. It then prints the activity's title and its view tree and stops the
 * server. print walks the tree depth-first, indenting two spaces per level. Each line gives the
 * view's class, its resource id name, its text and hint, and a hidden mark.
 */
package com.norrofen.ebook.ebookbytt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start example, not part of the test run: starts the stand-in server, then the
 * manifest's launcher activity under Robolectric, and prints the screen's controls and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AppHost.startServer();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Unchecked cast: the class named by the launch intent is taken to be an Activity.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + ": " + screen.getTitle());
        print(screen.findViewById(android.R.id.content), "");
        AppHost.server.stop();
    }

    private static void print(View view, String indent) {
        // An id of 0 or less, such as View.NO_ID, prints no name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = "";
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            text = " \"" + tv.getText() + "\"" + (tv.getHint() == null ? "" : " hint=\"" + tv.getHint() + "\"");
        }
        // Only the view's own visibility is tested, so INVISIBLE and GONE are both marked hidden;
        // a view under a hidden parent is not.
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
