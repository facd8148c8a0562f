/*
 * Tests Playlist navigation under each repeat mode, shuffling, how track types come from type
 * strings or URIs, AudioItem parceling, and TimeFormatter. The playlist helper builds n tracks
 * named t0.mp3, t1.mp3 and so on, passing null for the other three arrays.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int n) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".mp3";
        }
        // The builder accepts null arrays for everything but the uris.
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, null, null, null).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        // In the starting repeat mode, advancing from the last index returns false and leaves the
        // index at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // ALL_TRACKS also wraps backward: previous from 0 goes to 2.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // An AUTOMATIC advance under ONE_TRACK keeps the same index and still returns true.
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // previous still steps back one under ONE_TRACK, from 2 to 1.
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // At index 0 under ONE_TRACK, previous has nowhere to go and returns false.
        assertFalse(p.previous());
        p.setCurrentIndex(-1);
        // From index -1, advance moves to the first track.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(playlist(0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentItem() {
        // With 30 tracks, a shuffle that leaves the order unchanged is very unlikely, so the
        // hasSameOrder check below is stable.
        Playlist p = playlist(30);
        Playlist unshuffled = playlist(30);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        assertTrue(p.hasSameTracks(unshuffled));
        assertFalse(p.hasSameOrder(unshuffled));
        // The playlists are still the same playlist, with the same tracks in another order, but
        // they are not the same instance.
        assertTrue(p.isSamePlaylist(unshuffled));
        assertFalse(p.isSameInstance(unshuffled));
    }

    @Test
    public void trackTypesComeFromTheTypeStringOrTheUri() {
        // Three uris, one title, null for the third array and two types: "Live" makes item 0 a
        // live stream, "" leaves item 1 to its http .mp3 uri and so REMOTE, and item 2, with no
        // type and no scheme, is a local asset.
        Playlist p = new Playlist.PlaylistBuilder("id", null).addTracks(
                new String[] {"http://h/s", "http://h/a.mp3", "a.mp3"},
                new String[] {"Stream"}, null, new String[] {"Live", ""}).build();
        assertTrue(p.getItem(0).streamType.isLiveStream());
        assertEquals(AudioItem.StreamType.REMOTE, p.getItem(1).streamType);
        assertTrue(p.getItem(2).isLocalAsset());
        assertEquals("Stream", p.getItem(0).title);
        // Titles past the end of the title array are null, and an index past the last track gives
        // null.
        assertNull(p.getItem(1).title);
        assertNull(p.getItem(3));
        assertFalse(p.getItem(0).isSameTrackAs(AudioItem.empty()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://h/a.mp3", "T", "D", AudioItem.StreamType.REMOTE, "Al", "Ar", "2020");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position is reset to the start before the item is rebuilt from the parcel.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // Concatenating all seven fields compares them in one assertion.
        assertEquals(item.uri + item.title + item.description + item.streamType + item.album + item.artist + item.year,
                copy.uri + copy.title + copy.description + copy.streamType + copy.album + copy.artist + copy.year);
    }

    @Test
    public void timeIsFormattedAsMinutesAndSeconds() {
        // 0 ms gives "0:00" and 61000 ms gives "1:01"; 3661000 ms is 1 h 1 min 1 s, and an hour
        // field is added as "1:01:01".
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
