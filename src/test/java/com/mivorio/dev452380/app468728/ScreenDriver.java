/*
 * Drives one player screen through Robolectric the way a user would, for the job tests. The
 * activity class is found by joining the package prefix and the screen's name. After every step
 * that posts work, host.pump or host.until is called so that the effects have settled before a
 * test asserts. Rows are read after laying out the whole window at phone size, context menus are
 * built from the row itself, and views are found by walking the window's tree. start sets
 * controller and activity, which every other method uses, so start (or a test setting them itself)
 * must come first.
 */
package com.mivorio.dev452380.app468728;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Drives one of the app's screens as a user does, with a Host playing Android's part. */
final class ScreenDriver {
    /**
     * The package name with a trailing dot. Screen classes and broadcast actions are formed by
     * appending to it.
     */
    static final String P = "com.mivorio.dev452380.app468728.";

    /** The eight player screens; every job test runs on each. */
    static Collection<Object[]> screens() {
        // Each name becomes one parameter set, so every job test class runs eight times. The name
        // is also the class name under P, and the prefix of the screen's resource arrays and
        // playlist file.
        List<Object[]> screens = new ArrayList<>();
        for (String name : new String[] {"Audio62945", "Audio62946", "Audio62947", "Audio62948", "Audio62949", "Audio62950", "Audio62951", "Audio62952"}) screens.add(new Object[] {name});
        return screens;
    }

    final String name;
    /**
     * Each driver, and so each test, has its own Host.
     */
    final Host host = new Host();
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenDriver(String name) {
        this.name = name;
    }

    /** Starts the screen from its launcher entry and waits for its list. */
    Activity start() {
        // Launches with MAIN and LAUNCHER, as the launcher icon would.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * setup takes the activity through create, start and resume before the wait. A
     * ClassNotFoundException becomes an AssertionError, so a wrong screen name fails the test
     * without a throws clause.
     */
    @SuppressWarnings("unchecked")
    Activity start(Intent launch) {
        try {
            launch.setClassName(host.context, P + name);
            controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(P + name), launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.get();
        // ready as a user sees it: the list is shown and the cache service has opened its file
        host.until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() >= 3
                && AudioCacheService.getCacheMap("audio_cache.dat") != null);
        return activity;
    }

    /**
     * Looks up the array named name_track_suffix; for example, name Audio62950 with suffix titles
     * gives Audio62950_track_titles. getIdentifier returns 0 for an unknown name, and
     * getStringArray then throws.
     */
    String[] array(String suffix) {
        return host.context.getResources().getStringArray(
                host.context.getResources().getIdentifier(name + "_track_" + suffix, "array", host.context.getPackageName()));
    }

    /**
     * Saves the screen's playlist, as its manager would, with its URL tracks on the given server
     * and, after them, the given extra file tracks; the screen's next start loads it.
     */
    void servePlaylist(MediaServer server, String... extraFiles) throws IOException {
        List<String> files = new ArrayList<>(), titles = new ArrayList<>(), descriptions = new ArrayList<>(), types = new ArrayList<>();
        for (String file : array("files")) files.add(file.replace("localhost:8000", "localhost:" + server.getPort()));
        titles.addAll(Arrays.asList(array("titles")));
        descriptions.addAll(Arrays.asList(array("descriptions")));
        types.addAll(Arrays.asList(array("types")));
        for (String extra : extraFiles) {
            files.add("http://localhost:" + server.getPort() + extra);
            titles.add(extra);
            descriptions.add(extra);
            types.add("file");
        }
        Playlist.Builder builder = new Playlist.Builder(P + name, null);
        Playlist playlist = builder.addTracks(files.toArray(new String[0]), titles.toArray(new String[0]), descriptions.toArray(new String[0]),
                types.toArray(new String[0])).build();
        new Playlist.PlaylistFileTask(playlist).save(host.context, name + "_playlist.json");
    }

    /** Leaves the screen (Home) and, when restart, comes back to it. */
    void stopAndRestart() {
        // Pumps after stop so that work posted by the stop, such as saving the playlist, runs
        // before the screen comes back. It pumps again after resume so the restart work has run.
        controller.pause().stop();
        host.pump();
        controller.restart().start().resume();
        host.pump();
    }

    /**
     * The player service as the host holds it. Tests wait on its isPlaying through host.until.
     */
    AudioService player() {
        return host.get(AudioService.class);
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /** The row of a track, laid out as on a phone. */
    View row(int position) {
        // Measures and lays out the decor view at exactly 720 by 1280 so the RecyclerView binds
        // its visible view holders. Without this layout, findViewHolderForAdapterPosition returns
        // null and the itemView access throws; the same happens for a position outside the
        // laid-out area.
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A row reading "Song" over "Desc" gives "Song | Desc".
     */
    String rowText(int position) {
        View row = row(position);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    void tapRow(int position) {
        row(position).performClick();
        host.pump();
    }

    /** The menu a long press on the row opens. */
    ContextMenu rowMenu(int position) {
        // A fresh ContextMenuBuilder is filled by the row's createContextMenu, which adds whatever
        // the row and its parents contribute, as a long press would, but without any touch event.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item whose group id matches, or null. Entries are picked by group, not by
     * item id.
     */
    static MenuItem entry(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /** Long-presses the row and picks the menu entry of the given group. */
    void chooseFromRowMenu(int position, int group) {
        // The item goes straight to the activity's onContextItemSelected, and the pump lets any
        // posted work run.
        MenuItem item = entry(rowMenu(position), group);
        if (item == null) throw new AssertionError("no entry of group " + group + " for row " + position);
        activity.onContextItemSelected(item);
        host.pump();
    }

    /** The first view of the given class in the window, or null. */
    <T extends View> T find(Class<T> type) {
        // Starts from the decor view, so views in the toolbar are found as well as those in the
        // content.
        return find(activity.getWindow().getDecorView(), type);
    }

    /**
     * Matches the exact class only, so a subclass of type is never found. The search is
     * depth-first in child order, and the first match in that order wins.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (view.getClass() == type) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The action bar's options menu, as it is when the user opens it. */
    Menu optionsMenu() {
        // invalidateOptionsMenu followed by a pump makes the screen rebuild its menu, so checked
        // states reflect the current modes. The menu is taken from the first Toolbar in the
        // window.
        activity.invalidateOptionsMenu();
        host.pump();
        return find(Toolbar.class).getMenu();
    }

    /**
     * performIdentifierAction with flags 0 runs the item as a tap would.
     */
    void chooseOption(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        host.pump();
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call gives the next
     * started activity, or null.
     */
    Intent lastStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
