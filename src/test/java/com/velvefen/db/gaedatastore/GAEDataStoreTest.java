/*
 * Exercises GAEDataStore against one DatastoreStandIn server that the whole class shares: the
 * server starts and the store connects once before the tests, and the server stops after them.
 * Entities live as long as that server, so each test works on keys of its own.
 */
package com.velvefen.db.gaedatastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velvefen.DBKeyValueChecks;
import com.velvefen.db.TestGAEDataStoreTest;
import datastore.DatastoreStandIn;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GAEDataStoreTest {
    private static HttpServer standIn;
    private static GAEDataStore db;

    @BeforeClass
    public static void start() throws Exception {
        standIn = DatastoreStandIn.start(TestGAEDataStoreTest.standInPort());
        db = new GAEDataStore();
        assertTrue(db.Connect());
    }

    @AfterClass
    public static void stop() {
        standIn.stop(0);
    }

    @Test
    public void typedAndRawValuesComeBackAndAddWritesOnlyAnAbsentKey() throws Exception {
        // With an empty prefix, the shared checks' keys such as typed, raw and missing sit beside
        // this class's keys, so no other test here may write missing.
        DBKeyValueChecks.typedAndRawValuesComeBack(db, "");
        DBKeyValueChecks.addWritesOnlyAnAbsentKey(db, "");
    }

    @Test
    public void multiReadsLeaveAMissingKeyOut() throws Exception {
        db.Set("multi_a", 1);
        db.Set("multi_b", "two");
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("multi_a", 1);
        expected.put("multi_b", "two");
        // GetMulti leaves a missing key out of the map, so three keys give two entries; DBRedis
        // instead keeps such a key with null.
        assertEquals(expected, db.GetMulti(Arrays.asList("multi_a", "multi_b", "multi_missing")));

        db.SetRaw("multi_raw", new byte[] {3});
        Map<String, byte[]> raw = db.GetRawMulti(Arrays.asList("multi_raw", "multi_missing"));
        // GetRawMulti likewise drops multi_missing, so two keys give one entry.
        assertEquals(1, raw.size());
        assertArrayEquals(new byte[] {3}, raw.get("multi_raw"));
    }

    @Test
    public void deleteRemovesTheKey() throws Exception {
        db.Set("delete_me", 1);
        assertTrue(db.Delete("delete_me"));
        assertNull(db.Get("delete_me"));
        // Add succeeds again only because Delete left the key absent.
        assertTrue(db.Add("delete_me", 2));
    }
}
