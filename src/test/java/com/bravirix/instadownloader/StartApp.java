/*
 * Keeps a stack of Robolectric activity controllers, bottom first, and moves it the way the
 * platform would. launch() clears the stack and opens the launcher activity, and step() acts on
 * the top screen. settle() runs the main looper in short rounds until things stay quiet, opening
 * each activity the app starts inside its package, recording outside intents and popping finishing
 * screens. views() finds shown views by id name for step() and for the tests' checks. The state is
 * static, so launch() is what resets it between uses.
 */
package com.bravirix.instadownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The host, not a test: starts the app as Android's launcher would, then does the user's steps
 * from -Dsteps, separated by ';' (see README). After each step it waits for the app's background
 * work, starts each activity that the app asks for, prints the screen and saves a PNG of it under
 * target/screens. The tests drive the app through the same calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The intents that the app started outside itself, such as the settings page. */
    static final List<Intent> outside = new ArrayList<>();
    /**
     * Counts of what show() has already printed, so that each toast and dialog is printed only
     * once.
     */
    private static int shownToasts;
    private static Dialog shownDialog;
    /**
     * Numbers the saved pictures in order, as in 00-HomeActivity.png, then 01-.
     */
    private static int screensSaved;

    @Test
    public void start() throws Exception {
        launch();
        System.out.println("== start");
        show();
        // Without -Dsteps the split yields one empty string, which is skipped; spaces around each
        // step are trimmed.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("== " + step.trim());
                step(step.trim());
                show();
            }
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static Activity top() {
        // null once every screen has finished and been popped.
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    static Activity launch() throws Exception {
        // Frames then wait for settle() to move the clock, so that the endless background
        // animation can't keep the clock running inside one idle call.
        ShadowChoreographer.setPaused(true);
        screens.clear();
        outside.clear();
        shownToasts = 0;
        // The package's launcher intent names the first screen, as a device launcher would find
        // it.
        open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        settle();
        return top();
    }

    private static void open(Intent intent) throws ClassNotFoundException {
        // Follows the platform's order: the screen below pauses, setup() creates and resumes the
        // new one, and only then does the one below stop.
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null) {
            below.pause();
        }
        // The class is taken from the intent's component, so the intent must be explicit.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.add(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
    }

    /** Runs the main looper until no background work is left and nothing new is asked for. */
    static void settle() throws Exception {
        // Gives up after 30 seconds of wall time even if work is still going on.
        long deadline = System.currentTimeMillis() + 30000;
        // Settled means five rounds in a row with no busy thread, no pending looper work and no
        // started activity; any round with one of these resets the count to 0.
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; Thread.sleep(40)) {
            // Moves the paused clock on by 40 ms and runs whatever became due, including views'
            // posts from loader threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            quiet = busy() || next != null ? 0 : quiet + 1;
            // Started intents for this package become new screens; any other, such as a settings
            // page, is only recorded in outside.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                open(next);
            } else if (next != null) {
                outside.add(next);
                System.out.println("   opened outside the app: " + next);
            }
            // Pops every finishing screen and brings the one below back with restart and resume,
            // as a return to it would.
            while (top() != null && top().isFinishing()) {
                screens.remove(screens.size() - 1).pause().stop().destroy();
                if (top() != null) {
                    screens.get(screens.size() - 1).restart().resume();
                }
            }
        }
    }

    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            // A running thread named like AsyncTask, or the default Thread-N that new Thread()
            // gets, counts as app work; so does queued work on the main looper.
            if (thread.getState() == Thread.State.RUNNABLE && (name.startsWith("AsyncTask") || name.startsWith("Thread-"))) {
                return true;
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Does one user step on the screen in front, then settles. */
    static void step(String step) throws Exception {
        Activity activity = top();
        // Steps are back, grant, deny, ok and clip=TEXT. Anything else is an id name with an
        // optional 1-based #N, which is clicked, or given TEXT with =TEXT.
        int eq = step.indexOf('=');
        if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.equals("grant") || step.equals("deny")) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, step.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (step.equals("grant")) {
                // Grant also updates the app's permission state so that later permission checks
                // pass, not only the callback.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (step.equals("ok")) {
            // button1 is the dialog's positive button.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        } else if (step.startsWith("clip=")) {
            ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("link", step.substring(5)));
            // Taking the top screen through pause, stop, restart and resume mimics leaving the app
            // to copy a link and coming back.
            screens.get(screens.size() - 1).pause().stop().restart().resume();
        } else {
            String[] idAndIndex = (eq < 0 ? step : step.substring(0, eq)).split("#");
            // Without #N the first match is taken.
            View view = views(activity, idAndIndex[0]).get(idAndIndex.length > 1 ? Integer.parseInt(idAndIndex[1]) - 1 : 0);
            if (eq < 0) {
                view.performClick();
            } else {
                ((TextView) view).setText(step.substring(eq + 1));
            }
        }
        settle();
    }

    /** The shown views with that id name, in layout order. */
    static List<View> views(Activity activity, String idName) {
        // getIdentifier returns 0 for an unknown name.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> found = new ArrayList<>();
        for (View view : shown(activity.getWindow().getDecorView(), new ArrayList<View>())) {
            if (view.getId() == id) {
                found.add(view);
            }
        }
        return found;
    }

    /** Every shown view under root, root first, in layout order. */
    private static List<View> shown(View root, List<View> out) {
        // isShown is false if the view or any ancestor is hidden, so hidden branches are skipped
        // whole.
        if (root.isShown()) {
            out.add(root);
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                shown(((ViewGroup) root).getChildAt(i), out);
            }
        }
        return out;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : shown(root, new ArrayList<View>())) {
            // Empty texts are left out.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    private static void show() throws Exception {
        Activity activity = top();
        if (activity == null) {
            System.out.println("   the app has closed");
            return;
        }
        System.out.println("   screen: " + activity.getClass().getSimpleName());
        Bundle extras = activity.getIntent().getExtras();
        for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
            Object value = extras.get(key);
            // The list extra is printed as each model's image URL and selection instead of the
            // objects.
            if (value instanceof List) {
                List<String> urls = new ArrayList<>();
                for (Object model : (List<?>) value) {
                    urls.add(((InstaModel) model).getImg_url() + " selected=" + ((InstaModel) model).getIs_selected());
                }
                value = urls;
            }
            System.out.println("   extra " + key + ": " + value);
        }
        List<String> texts = texts(activity.getWindow().getDecorView());
        System.out.println("   texts: " + texts);
        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed while it shows, and only if it differs from the last one printed.
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            shownDialog = dialog;
            System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap valid when the root has not been laid out and measures
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", screensSaved++, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }
}
