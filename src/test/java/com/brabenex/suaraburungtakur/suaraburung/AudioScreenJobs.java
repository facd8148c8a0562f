/*
 * Holds the screen tests that each per-screen subclass runs against its own activity. Every test
 * opens the screen with the launcher's intent for the subclass's title, builds the activity with
 * Robolectric, and calls host.runServices after each action so the work the screen started has
 * finished before assertions read host.audioService or the views. The helpers for row clicks, menu
 * items and context entries all end the same way, except pickContextEntry, which leaves the
 * started work pending on purpose. host, controller and screen are replaced whenever a test
 * reopens or recreates the screen, so later lines must read them afresh.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of an audio screen, each on the screen as the launcher opens it. Every screen is its own copy of
 * the code, so each has a subclass that names it, its launcher title and its first track's description.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenJobs<T extends AndromoActivity> {
    /**
     * Set by the subclass: the activity under test, its launcher title, and the description its
     * first track's info dialog must show.
     */
    private final Class<T> screenClass;
    private final String title;
    private final String firstDescription;
    /**
     * Replaced together with a reopened screen when a test needs the services to start empty;
     * runServices, idle and audioService are all the tests use of it.
     */
    private ServiceHost host;
    private ActivityController<T> controller;
    private T screen;

    AudioScreenJobs(Class<T> screenClass, String title, String firstDescription) {
        this.screenClass = screenClass;
        this.title = title;
        this.firstDescription = firstDescription;
    }

    /** The playlist the screen's own PlaylistManager holds. */
    abstract Playlist managerPlaylist();

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        open();
    }

    private void open() throws Exception {
        // Builds the same intent the launcher sends for the item with this title, so the screen
        // starts as it does in the app.
        Intent intent = HomeActivityTest.open(title);
        // setup() takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // Finishes the work the screen started while opening, such as the playlist load or expand,
        // so the track list is filled.
        host.runServices();
    }

    private View row(int position) {
        // findViewByPosition returns null for a row that has not been laid out; the three rows
        // here are all laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(View view) throws Exception {
        view.performClick();
        host.runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.runServices();
    }

    /** Long-presses a row and picks the context entry of the given group. */
    private void contextMenu(int position, int group) throws Exception {
        pickContextEntry(position, group);
        host.runServices();
    }

    /**
     * Builds the menu through the row's own createContextMenu and selects every entry in the
     * group. No services are run here, so a caller can act while the selected work is still
     * pending.
     */
    private void pickContextEntry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    @Test
    public void opensWithTitleTrackListAndControls() {
        assertEquals(title, screen.getSupportActionBar().getTitle().toString());
        // DISPLAY_HOME_AS_UP is one bit of the display options, so the mask checks the up arrow
        // alone.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The controls take the toolbar's colour.
        assertEquals(((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor(),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Takur call 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(screen.findViewById(R.id.seekbar));
    }

    @Test
    public void tappedTrackPlays() throws Exception {
        click(row(1));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Takur call 2", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        // Only the playing row shows its state marker; the others are INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void pauseBlinksTheClockAndPlayResumesNextPreviousAndStopMove() throws Exception {
        click(row(0));
        click(screen.findViewById(R.id.pause));
        assertTrue(host.audioService.isPaused());
        View clock = screen.findViewById(R.id.time_current);
        // After 500 ms of main-looper time the paused clock has blinked off; pressing play makes
        // it visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, clock.getVisibility());

        click(screen.findViewById(R.id.play));
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, clock.getVisibility());
        click(screen.findViewById(R.id.next));
        assertEquals("Takur call 2", text(R.id.track_title));
        click(screen.findViewById(R.id.prev));
        assertEquals("Takur call 1", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarSeeksTheTrack() throws Exception {
        click(row(0));
        click(screen.findViewById(R.id.pause));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true; seeking to 1000 ms shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.runServices();
        assertEquals(1000, host.audioService.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonAndMenuAreKeptAcrossARestart() throws Exception {
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // The repeat button set repeat-current, and the menu then switches to all tracks, so the
        // saved mode must be the last one chosen.
        menu(R.id.repeat_mode_all);

        controller.pause().stop().destroy();
        // A new host after destroying the screen means the shuffle and repeat modes read next can
        // only come from what the screen stored.
        host = new ServiceHost();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // The menu is built by hand, so onPrepareOptionsMenu is called to set the check marks from
        // the current modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTrackFieldsAndAFailedFetchEndsInAToast() throws Exception {
        contextMenu(0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Takur call 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(firstDescription,
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        // Showing dialog 3 with no info request pending ends in the unable-to-get-track-info toast
        // instead of a dialog.
        screen.showDialog(3);
        host.runServices();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Turning the screen while a track's info is still being read, before the list has loaded again.
        screen.removeDialog(2);
        // The info read stays pending across the recreate, because pickContextEntry runs no
        // services.
        pickContextEntry(0, 6);
        controller.recreate();
        // recreate makes a new activity instance, so screen is read again from the controller.
        screen = controller.get();
        // Android shows the progress again as it restores the screen; Robolectric keeps no managed dialogs.
        screen.showDialog(3);
        host.runServices();
        assertEquals("Takur call 1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());

        // A track file that cannot be opened still ends in the info dialog, with the item's own fields.
        // (Robolectric prepares a managed dialog only when it creates it, so the old one goes.)
        screen.removeDialog(2);
        // managerPlaylist reaches the same static playlist the screen reads, so changing its
        // folder affects the next info request.
        managerPlaylist().folder = "missing";
        contextMenu(1, 6);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Takur call 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneAsksForTheSettingsAndStoragePermissionsThenSetsIt() throws Exception {
        // External storage is reported mounted for the ringtone steps that follow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings refused, the screen has to send the user to the system settings
        // screen before it can set a ringtone.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog posts work to the main looper; idling runs it so the settings
        // request is recorded.
        host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result code is RESULT_CANCELED, yet the flow goes on to ask for storage permission,
        // so the screen checks the write-settings permission again rather than trusting the
        // result.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered with request code 1 and a matching permission and result, as
        // Android would deliver it.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareFromMenuAndContextMenuSendsTheTrackLabel() throws Exception {
        click(row(1));
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The menu share uses the playing track, call 2.
        assertEquals("Listening to Takur call 2", sent.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(2, 4);
        // The context entry of group 4 shares its own row's track, call 3, not the one that is
        // playing.
        assertEquals("Listening to Takur call 3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoadsTheFileAndRefreshExpandsAgain() throws Exception {
        // The first open has already expanded the playlist and saved it as <screen
        // name>_playlist.json in the app's files dir.
        assertTrue(new File(screen.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").exists());
        controller.pause().stop().destroy();
        // The broadcasts string's length marks where later broadcasts begin, so substring keeps
        // only those sent after this point.
        int sent = broadcasts().length();
        open();
        // The first screen's save on stop, then the load of that file, and the save of the loaded list.
        assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED PLAYLIST_SAVED ", broadcasts().substring(sent));
        assertEquals("Takur call 3", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());

        sent = broadcasts().length();
        menu(R.id.refresh);
        // Refresh expands again from the resources and saves, with no load of the file.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED ", broadcasts().substring(sent));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** The last word of each broadcast action sent so far. */
    private String broadcasts() {
        String actions = "";
        for (Intent intent : shadowOf(screen.getApplication()).getBroadcastIntents()) {
            // Keeps the text after the last '.', plus a space, which is why the expected strings
            // end in a space.
            actions += intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " ";
        }
        return actions;
    }

    @Test
    public void gotoCurrentTrackUpAndRotation() throws Exception {
        // The test runs before any track has played.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        click(row(1));
        controller.recreate();
        screen = controller.get();
        // The new instance's services are run so the recreated screen shows the track that was
        // already playing.
        host.runServices();
        assertEquals("Takur call 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // Up starts HomeActivity with CLEAR_TOP and finishes this screen, rather than only
        // finishing it.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
