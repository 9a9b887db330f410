/*
 * Checks ObjectStore's recently viewed list: the newest put comes first, a repeated id moves up
 * rather than being added twice, the oldest is dropped at capacity, and two stores on one name
 * share what each persists.
 */
package com.ralvono;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralvono.utils.ImageItem;
import com.ralvono.utils.ObjectStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The recently viewed store's rules: order, replacement, capacity, and stores open side by side. */
@RunWith(RobolectricTestRunner.class)
public class ObjectStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String ids(ObjectStore<ImageItem> store) {
        ArrayList<String> ids = new ArrayList<>();
        for (ImageItem item : store.getAll()) ids.add(item.getTmdbId());
        return ids.toString();
    }

    private static void put(ObjectStore<ImageItem> store, String id) {
        store.put(id, new ImageItem("https://image.tmdb.org/t/p/w600_and_h900_bestv2/" + id + ".jpg", id));
    }

    @Test
    public void newestFirstWithoutDuplicatesUpToCapacity() throws Exception {
        ObjectStore<ImageItem> store = new ObjectStore<>(context, "recent", 5);
        for (String id : new String[] {"1", "2", "3", "2", "4", "5", "6"}) put(store, id);
        // Traced: 1, 2, 3 give [3, 2, 1]; the second 2 moves up to [2, 3, 1]; 4 and 5 give [5, 4,
        // 2, 3, 1]; 6 pushes out 1 at capacity 5.
        assertEquals("[6, 5, 4, 2, 3]", ids(store));
    }

    @Test
    public void storesOfOneNameKeepEachOthersItems() throws Exception {
        ObjectStore<ImageItem> popular = new ObjectStore<>(context, "recent", 3);
        ObjectStore<ImageItem> recent = new ObjectStore<>(context, "recent", 3);
        put(popular, "1");
        popular.persist();
        put(recent, "2");
        put(recent, "3");
        recent.persist();
        put(popular, "4");
        popular.persist();
        // Newest first, the puts are 4, 3, 2, 1, and capacity 3 drops 1; after its persist,
        // popular's own list also holds the items recent saved.
        assertEquals("[4, 3, 2]", ids(new ObjectStore<>(context, "recent", 3)));
        assertEquals("[4, 3, 2]", ids(popular));
    }
}
