/*
 * In-memory map from track uri to CacheItem, guarded by the map's own lock, with two serial forms:
 * a Parcel form for intents and a versioned DataOutputStream form for the cache file. Setters
 * create the entry on first use, and setState and setSizeAndState notify the listener after the
 * lock is released. Getters answer for an unknown uri with defaults instead of null: an empty
 * item, state NONE, an empty path, not cached. The read-only instance drops every setter call and
 * any listener.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache map AudioCacheService delegates to. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a parcelable extra; the listener stays behind.
 */
public class AudioCacheMap implements CacheMap, Parcelable {
    /**
     * Every cache file opens with these two ints, and readFrom rejects a file whose header
     * differs, so any change to the layout below needs a new VERSION.
     */
    private static final int MAGIC = 0x41434D31;
    private static final int VERSION = 1;

    /** Shared sentinel; it ignores every write. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(true);

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them: the count, then for
            // each entry the uri, path, size, state name and completeness as an int.
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readString();
                CacheItem item = new CacheItem();
                item.path = in.readString();
                item.size = in.readInt();
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.complete = in.readInt() != 0;
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Keyed by track uri, and touched only while holding this object's monitor.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private final boolean readOnly;
    /**
     * A single listener: setting another replaces the first, and on the read-only instance it
     * stays null.
     */
    private Listener listener;

    public AudioCacheMap() {
        this(false);
    }

    private AudioCacheMap(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public synchronized void setListener(Listener listener) {
        if (!readOnly)
            this.listener = listener;
    }

    // Returns the entry for uri, creating it if missing, or null for the read-only sentinel.
    private CacheItem upsert(String uri) {
        if (readOnly)
            return null;
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized void setSize(String uri, int size) {
        CacheItem item = upsert(uri);
        if (item != null)
            item.size = size;
    }

    @Override
    public void setSizeAndState(String uri, int size, CacheItem.CacheState state) {
        // The listener is read under the lock but called after the lock is released, so its
        // callback runs without holding this map's monitor.
        Listener l;
        synchronized (this) {
            CacheItem item = upsert(uri);
            // On the read-only instance upsert gives null, so nothing is stored and the listener
            // is not told.
            if (item == null)
                return;
            item.size = size;
            item.state = state;
            l = listener;
        }
        // The listener hears of every state write, including one that sets the state it already
        // had.
        if (l != null)
            l.onStateChanged(uri, state);
    }

    @Override
    public void setState(String uri, CacheItem.CacheState state) {
        Listener l;
        synchronized (this) {
            CacheItem item = upsert(uri);
            if (item == null)
                return;
            item.state = state;
            l = listener;
        }
        if (l != null)
            l.onStateChanged(uri, state);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        CacheItem item = upsert(uri);
        if (item != null)
            item.path = path;
    }

    @Override
    public synchronized void setCached(String uri, boolean complete) {
        CacheItem item = upsert(uri);
        if (item != null)
            item.complete = complete;
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        // True for any uri that any setter has touched, even one that only had its size or path
        // set.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.complete;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    @Override
    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getFileName(String uri) {
        // Only the last name of the stored path: for a stored path ending in audio_cache/ab12.mp3
        // this gives ab12.mp3, and for an unknown uri the empty path gives an empty name.
        return new File(getPath(uri)).getName();
    }

    @Override
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.path : "";
    }

    /** The folder for downloaded audio; Android points java.io.tmpdir at the app's cache dir. */
    @Override
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The file for uri: the hex SHA-1 of the uri plus the extension of its last path segment. */
    @Override
    public String makePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String ext = "";
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        if ((dot >= 0) && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
            ext = name.substring(dot).toLowerCase(Locale.ROOT);
        StringBuilder hex = new StringBuilder();
        try {
            // Hashing the whole uri maps the same uri to the same file every time and keeps query
            // strings and odd characters out of the name; each of the 20 digest bytes becomes two
            // lowercase hex digits, 40 characters in all.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // SHA-1 and UTF-8 are standard on the platform, so these checked exceptions are
            // rethrown unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
        return new File(getCachePath(), hex + ext).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count goes first so createFromParcel knows how many entries follow; HashMap order
        // does not matter because entries are put back by key.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.size);
            // The state travels as its enum name, which the reader maps back to the constant.
            dest.writeString(item.state.name());
            dest.writeInt(item.complete ? 1 : 0);
        }
    }

    /** Writes the cache-file form that readFrom reads back. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // Magic and version come first for the check in readFrom; writeUTF allows at most 65535
        // encoded bytes per string and throws UTFDataFormatException beyond that.
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.complete);
        }
    }

    /**
     * Reads a cache file. No download outlives the process, so DOWNLOADING comes back as QUEUED;
     * an unknown state name comes back as NONE.
     */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // When the magic number differs the version is not read, because the condition
        // short-circuits.
        if ((in.readInt() != MAGIC) || (in.readInt() != VERSION))
            throw new IOException("Not an audio cache file");
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.size = in.readInt();
            String state = in.readUTF();
            // Matching names in a loop rather than with valueOf means an unknown name throws
            // nothing.
            for (CacheItem.CacheState s : CacheItem.CacheState.values())
                if (s.name().equals(state))
                    item.state = s;
            if (item.state == CacheItem.CacheState.DOWNLOADING)
                item.state = CacheItem.CacheState.QUEUED;
            item.complete = in.readBoolean();
            map.items.put(uri, item);
        }
        return map;
    }
}
