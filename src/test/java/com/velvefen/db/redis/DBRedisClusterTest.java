/*
 * Exercises DBRedisCluster against a one-node redis-server cluster that is started once for the
 * class and stopped after it. Most keys carry a hash tag such as {c} or {t}, so Redis Cluster
 * hashes only the tag and every such key falls in one slot. The last part of the multi-read test
 * uses untagged keys in other slots. TTLs are read through a plain client.
 */
package com.velvefen.db.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velvefen.DBKeyValueChecks;

public class DBRedisClusterTest {
	private static RedisServerProcess server;
	private static DBRedisCluster db;

	@BeforeClass
	public static void start() throws Exception {
		
		server = new RedisServerProcess(true);
		db = new DBRedisCluster();
		assertTrue(db.ConnectCluster("127.0.0.1", server.port, null));
	}

	@AfterClass
	public static void stop() throws Exception {
		
		server.stop();
	}

	@Test
	public void valuesComeBackAddWritesOnlyAnAbsentKeyAndExpiryLeavesATimeToLive() throws Exception {
		
		// The {c} prefix keeps every key of the shared checks, the raced Add keys included, in one
		// hash slot.
		DBKeyValueChecks.typedAndRawValuesComeBack(db, "{c}");
		DBKeyValueChecks.addWritesOnlyAnAbsentKey(db, "{c}");
		
		// The third argument is an expire duration of 60, which must leave each key a TTL of more
		// than 0 and at most 60 seconds.
		assertTrue(db.Set("{c}ttl_set", 5, 60));
		assertTrue(db.SetRaw("{c}ttl_set_raw", new byte[] { 1 }, 60));
		assertTrue(db.Add("{c}ttl_add", 5, 60));
		// An expiry does not change Add's rule: a key that is present is refused.
		assertFalse(db.Add("{c}ttl_add", 6, 60));
		assertTrue(db.AddRaw("{c}ttl_add_raw", new byte[] { 1 }, 60));
		server.assertExpiresWithinAMinute("{c}ttl_set", "{c}ttl_set_raw", "{c}ttl_add", "{c}ttl_add_raw");
	}

	@Test
	public void multiReadsServeKeysOfAnyHashSlot() throws Exception {
		
		db.Set("{t}a", 1);
		db.SetRaw("{t}b", new byte[] { 3 });
		// Deleting first makes sure the key is absent whatever another test wrote; GetMulti then
		// maps it to null instead of leaving it out.
		db.Delete("{t}missing");
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("{t}a", 1);
		expected.put("{t}missing", null);
		assertEquals(expected, db.GetMulti(new String[] { "{t}a", "{t}missing" }));
		
		Map<String, byte[]> raw = db.GetRawMulti(Arrays.asList("{t}b", "{t}missing"));
		// The raw multi-read also keeps the missing key, so two keys give two entries.
		assertEquals(2, raw.size());
		assertArrayEquals(new byte[] { 3 }, raw.get("{t}b"));
		assertNull(raw.get("{t}missing"));
		
		// Keys in different slots come back as well.
		db.Set("a", 1);
		db.SetRaw("b", new byte[] { 3 });
		expected.put("a", 1);
		// The untagged key a hashes to a different slot than {t}a, yet one GetMulti returns all
		// three keys.
		assertEquals(expected, db.GetMulti(Arrays.asList("{t}a", "{t}missing", "a")));
		assertArrayEquals(new byte[] { 3 }, db.GetRawMulti(Arrays.asList("a", "b")).get("b"));
	}

	@Test
	public void deleteThenDisconnect() throws Exception {
		
		// A second store, so that disconnecting it leaves the shared db connected for the other
		// tests.
		DBRedisCluster other = new DBRedisCluster();
		other.ConnectCluster("127.0.0.1", server.port, null);
		other.Set("{c}delete_me", 1);
		assertTrue(other.Delete("{c}delete_me"));
		assertNull(other.Get("{c}delete_me"));
		
		other.Disconnect();
		// After Disconnect, Set returns false instead of throwing.
		assertFalse(other.Set("{c}after", 1));
	}
}
