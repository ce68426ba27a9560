/*
 * Robolectric tests of SecureStorageSDK, run on the Robolectric application context. A helper
 * fills a store with one string entry and one byte entry and writes it with password "pw1" and the
 * argument 10. Each test then reopens the store by key through init to check what was persisted,
 * and reads the error codes for a wrong password and for deleting an absent store.
 */
package com.cyvevex.digipass.sdk.utils.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageSDKTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] bytes = {1, 2, 3};

    /**
     * The store is written before it is returned, so a later init with the same key and password
     * finds both entries; each test passes its own key so the two stores stay apart.
     */
    private SecureStorageSDK written(String storageKey) throws Exception {
        SecureStorageSDK storage = SecureStorageSDK.init(storageKey, "pw1", 10, context);
        storage.putString("name", "value");
        storage.putBytes("raw", bytes);
        storage.write("pw1", 10, context);
        return storage;
    }

    @Test
    public void writtenStorageIsReadBackOnlyWithItsPassword() throws Exception {
        SecureStorageSDK storage = written("store-1");
        // In hex, the bytes of this value hold a separator's digits across byte boundaries.
        storage.putString("note", "TOTAL*price");
        storage.write("pw1", 10, context);
        // A fresh init reads what write persisted, not the object above, so this checks the round
        // trip, including the entry added after the helper wrote.
        SecureStorageSDK read = SecureStorageSDK.init("store-1", "pw1", 10, context);
        assertEquals("value", read.getString("name"));
        assertEquals("TOTAL*price", read.getString("note"));
        assertArrayEquals(bytes, read.getBytes("raw"));
        assertEquals(-4316, assertThrows(SecureStorageSDKException.class,
                () -> SecureStorageSDK.init("store-1", "pw2", 10, context)).getErrorCode());
    }

    @Test
    public void entriesAreListedRemovedClearedAndStorageDeleted() throws Exception {
        SecureStorageSDK storage = written("store-2");
        assertTrue(storage.contains("name"));
        assertEquals(2, storage.size());
        Map<String, Object> all = storage.getAll();
        assertEquals("value", all.get("name"));
        assertArrayEquals(bytes, (byte[]) all.get("raw"));
        // remove and the size checks act on the open object only; nothing reaches storage until
        // the next write.
        storage.remove("name");
        assertFalse(storage.contains("name"));
        assertEquals(1, storage.size());
        storage.clear();
        // Only this write persists the clearing, which is why the reopened store has size 0.
        storage.write("pw1", 10, context);
        assertEquals(0, SecureStorageSDK.init("store-2", "pw1", 10, context).size());
        SecureStorageSDK.delete("store-2", context);
        // After delete the store no longer exists, so deleting it a second time throws -4304.
        assertEquals(-4304, assertThrows(SecureStorageSDKException.class,
                () -> SecureStorageSDK.delete("store-2", context)).getErrorCode());
    }
}
