package com.ralvono.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small store of keyed items, newest last, kept in a file of the app's private storage. Several
 * stores of one name may be open at once: persist merges this store's puts into what the file
 * holds, so one store does not overwrite what another persisted.
 */
public class ObjectStore<T extends Serializable> {

    private static final Object FILE_LOCK = new Object();

    private File file;
    private int capacity;
    private LinkedHashMap<String, T> items;
    private LinkedHashMap<String, T> unsavedItems = new LinkedHashMap<>();

    public ObjectStore(Context context, String name, int capacity) throws IOException {
        this.file = new File(context.getFilesDir(), name);
        this.capacity = capacity;
        synchronized (FILE_LOCK) {
            items = read();
        }
    }

    /**
     * The item becomes the newest; a key already held is replaced, and past capacity the oldest
     * item is dropped.
     */
    public synchronized void put(String key, T item) {
        add(items, key, item);
        add(unsavedItems, key, item);
    }

    /**
     * Newest first.
     */
    public synchronized ArrayList<T> getAll() {
        ArrayList<T> all = new ArrayList<>(items.values());
        Collections.reverse(all);
        return all;
    }

    /**
     * Writes the file. A failure is printed, not thrown.
     */
    public synchronized void persist() {
        synchronized (FILE_LOCK) {
            try {
                LinkedHashMap<String, T> stored = read();
                for (Map.Entry<String, T> entry : unsavedItems.entrySet()) {
                    add(stored, entry.getKey(), entry.getValue());
                }
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                    out.writeObject(stored);
                }
                items = stored;
                unsavedItems.clear();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void add(LinkedHashMap<String, T> map, String key, T item) {
        map.remove(key);
        map.put(key, item);
        while (map.size() > capacity) {
            map.remove(map.keySet().iterator().next());
        }
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, T> read() throws IOException {
        if (!file.exists()) {
            return new LinkedHashMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (LinkedHashMap<String, T>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
