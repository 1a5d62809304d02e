/*
 * Builds each screen in a fixed order. The subclass sets its content first. The action bar is then
 * shown, with or without an Up arrow, or hidden. The swatch hook is posted to the main handler, so
 * it runs after onCreate returns. The ad hook is posted once per activity instance, on its first
 * start. Screens supply the layout, titles, parent names and flags through the abstract methods.
 */
package com.mivorio.dev452380.app468728;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the screen's content, the action bar and its Up arrow, and
 * calls the screens' hooks: the toolbar colours once the screen is built, the delayed ad load
 * once it has started.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Tells whether a screen's parent screen exists in this app, for its Up arrow. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** style names the look of the Up arrow ("material", the only one there is). */
        public boolean isReachable(Context context, String style) {
            // Parent names come from the screen itself, so any other context has none.
            if (!(context instanceof MivorioActivity)) return false;
            for (String name : ((MivorioActivity) context).getParentClassNamesArray()) {
                // True as soon as one named class resolves to an activity; an empty array gives
                // false.
                if (new Intent().setClassName(context, name).resolveActivity(context.getPackageManager()) != null) return true;
            }
            return false;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its posts run on the main
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * Kept per instance: a restart after onStop posts nothing, but a recreated activity schedules
     * the load again.
     */
    private boolean adLoadScheduled;

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** swatchColor -1: the screen keeps its own colours; textColor -1: taken from the toolbar theme. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Null when the theme has no action bar; then neither the Up arrow nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow is shown only when some parent screen resolves.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // No window colour is taken from artwork, so the screen gets no swatch, once it is built.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(-1, -1);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!adLoadScheduled) {
            adLoadScheduled = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /** Called once after the screen has started; screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(@StringRes int title) {
        setTitle(title);
    }

    /** The screens' menus, once inflated; the base adds nothing to them. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Hands the menu to the activity's own onCreateOptionsMenu and returns its result.
        return super.onCreateOptionsMenu(menu);
    }
}
