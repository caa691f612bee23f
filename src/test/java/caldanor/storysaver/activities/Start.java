/*
 * Resolves the app's launcher activity through the package manager, builds it with Robolectric and
 * walks its window's view tree. It prints every visible text field with its hint and contents, and
 * every other visible text view with its text.
 */
package caldanor.storysaver.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test; left out of the test run): with the stand-in server up, starts the
 * manifest's launcher activity in Robolectric and prints what its screen shows.
 */
public class Start extends JobTest {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If the manifest declares no launcher for this package, resolveActivity gives null and
        // this line throws.
        ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        Activity screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                launcher.setClassName(app, info.name)).setup().get();
        System.out.println("Started " + info.name + "; its screen shows:");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here skips the hidden view's whole subtree, because the recursion below never
        // runs.
        if (!view.isShown()) {
            return;
        }
        // EditText is tested first because it is a subclass of TextView and would otherwise print
        // without its hint.
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
