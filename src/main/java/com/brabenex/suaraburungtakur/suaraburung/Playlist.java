package com.brabenex.suaraburungtakur.suaraburung;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its metadata, its play modes and a current index (-1 for none).
 * Screens build it with PlaylistBuilder; the playlist managers expand it from the resource arrays
 * and keep it in a JSON file through PlaylistLoader.
 */
public class Playlist {

    /** Stored by name, so renaming a constant breaks stored preferences. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** The repeat button cycles in this order. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL for next/previous asked by the user, AUTOMATIC for the advance at a track's end. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    public String author;
    public String description;
    public String image;
    public String version;
    public String date;
    public String category;
    public String info;
    public String location;
    /** Asset subfolder; null or "" means the assets root. */
    public String folder;
    public String prefix;
    public String suffix;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Copied from the service when syncing; its name goes into preferences, so never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String activityClassName;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** Null when the index is invalid. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Unchecked: the selection moves even when there is no item at that index. */
    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int i) {
        return i == getCurrentIndex();
    }

    /** Removes the item at a valid index; the current index follows its item. */
    public boolean removeAt(int i) {
        if (!isValidIndex(i)) {
            return false;
        }
        items.remove(i);
        if (i < currentIndex) {
            currentIndex--;
        } else if (i == currentIndex && currentIndex >= items.size()) {
            currentIndex = items.size() - 1;
        }
        return true;
    }

    /** By identity; -1 when absent. */
    public int indexOfItem(AudioItem a) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == a) {
                return i;
            }
        }
        return -1;
    }

    /** The first item with this uri; -1 when none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. Past the end it wraps only with ALL_TRACKS, else it stays and
     * returns false. An AUTOMATIC advance with ONE_TRACK stays on the track. From -1 it goes to 0.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
            return true;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track; before the start it wraps only with ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex < 0) {
            currentIndex = 0;
            return true;
        }
        if (currentIndex - 1 >= 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Reorders the items in place; the current item stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = indexOfItem(current);
        }
    }

    public boolean isSameInstance(Object o) {
        return this == o;
    }

    /** Same id, even when the items differ. */
    public boolean isSamePlaylist(Playlist p) {
        return p != null && id != null && id.equals(p.id);
    }

    /** Same uris in the same order. */
    public boolean hasSameOrder(Playlist p) {
        return p != null && uris().equals(p.uris());
    }

    /** Same uris, order ignored. */
    public boolean hasSameTracks(Playlist p) {
        if (p == null) {
            return false;
        }
        List<String> mine = uris();
        List<String> theirs = p.uris();
        Collections.sort(mine);
        Collections.sort(theirs);
        return mine.equals(theirs);
    }

    /** Every uri of p is here. */
    public boolean contains(Playlist p) {
        return p != null && uris().containsAll(p.uris());
    }

    private List<String> uris() {
        List<String> uris = new ArrayList<String>(items.size());
        for (AudioItem item : items) {
            uris.add(item.uri);
        }
        return uris;
    }

    /** Called first when a screen syncs with the service; it has no effect. */
    public static void beginSync() {
    }

    /**
     * True when both arrays exist and the files array is not empty: the manager then loads the
     * saved list or expands it from the arrays.
     */
    public static boolean isExpandable(Context c, int typesResId, int filesResId) {
        try {
            Resources resources = c.getResources();
            resources.getStringArray(typesResId);
            return resources.getStringArray(filesResId).length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * Builds a playlist: screens set the fields and tracks, managers expand a seed from the four
     * resource arrays. cancel() may be called from another thread.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public String activityClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String title;
        public String author;
        public String description;
        public String version;
        public String image;
        public String date;
        public String category;
        public String info;
        public String location;
        public String folder;
        public String prefix;
        public String suffix;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile boolean building;

        public PlaylistBuilder(Context c) {
        }

        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context c, int files, int titles, int descriptions, int types) {
            Resources resources = c.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * One item per file; a missing title, description or type is null. Stops early when
         * cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.StreamType.fromTrackType(at(types, i), files[i]), null, null, null));
            }
            moveTo(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /** Null modes and source become SEQUENTIAL, OFF and AUTOMATIC; index 0 when there are items. */
        public Playlist build() {
            building = true;
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.activityClassName = activityClassName;
            playlist.source = source != null ? source : PlaylistSource.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.version = version;
            playlist.image = image;
            playlist.date = date;
            playlist.category = category;
            playlist.info = info;
            playlist.location = location;
            playlist.folder = folder;
            playlist.prefix = prefix;
            playlist.suffix = suffix;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            moveTo(PlaylistLoader.LoaderState.DONE);
            building = false;
            return playlist;
        }

        private void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** Has left PENDING. */
        public boolean isStarted() {
            return state != PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isExpanding() {
            return isRunning() && !building;
        }

        public boolean isBuilding() {
            return isRunning() && building;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, or loads one back with the time it
     * was saved. One instance per load or save; state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The save time read from the file, in ms. */
        public long timestampMillis;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this.playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; bad JSON
         * or no timestamp leaves the loader FAILED without an exception.
         */
        public void load(Context c, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            moveTo(LoaderState.RUNNING);
            String text;
            try {
                InputStream in = c.openFileInput(fileName);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        out.write(buffer, 0, n);
                    }
                    text = out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                timestampMillis = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                json = null;
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist of the file read by load. */
        public Playlist createPlaylist(Context c) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file has been loaded");
            }
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.version = json.optString("version", null);
            p.image = json.optString("image", null);
            p.date = json.optString("date", null);
            p.category = json.optString("category", null);
            p.info = json.optString("info", null);
            p.location = json.optString("location", null);
            p.folder = json.optString("folder", null);
            p.prefix = json.optString("prefix", null);
            p.suffix = json.optString("suffix", null);
            p.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.playbackState = AudioService.PlaybackState.valueOf(
                    json.optString("playbackState", AudioService.PlaybackState.Stopped.name()));
            p.activityClassName = json.optString("activityClassName", null);
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String uri = o.optString("uri", null);
                p.items.add(new AudioItem(uri, o.optString("title", null), o.optString("description", null),
                        AudioItem.StreamType.fromTrackType(o.optString("streamType", null), uri),
                        o.optString("album", null), o.optString("artist", null), o.optString("year", null)));
            }
            p.currentIndex = json.optInt("currentIndex", p.items.isEmpty() ? -1 : 0);
            return p;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context c, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("version", playlist.version);
                o.put("image", playlist.image);
                o.put("date", playlist.date);
                o.put("category", playlist.category);
                o.put("info", playlist.info);
                o.put("location", playlist.location);
                o.put("folder", playlist.folder);
                o.put("prefix", playlist.prefix);
                o.put("suffix", playlist.suffix);
                o.put("source", playlist.source.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("playbackState", playlist.playbackState.name());
                o.put("activityClassName", playlist.activityClassName);
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("streamType", item.streamType.name());
                    i.put("album", item.album);
                    i.put("artist", item.artist);
                    i.put("year", item.year);
                    array.put(i);
                }
                o.put("items", array);
                OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** CANCELLED never changes afterwards. */
        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Has left PENDING. */
        public boolean isStarted() {
            return state != LoaderState.PENDING;
        }

        public boolean isLoading() {
            return isRunning() && playlist == null;
        }

        public boolean isSaving() {
            return isRunning() && playlist != null;
        }
    }
}
