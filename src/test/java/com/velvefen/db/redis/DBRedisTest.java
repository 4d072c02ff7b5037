/*
 * Exercises DBRedis against one standalone redis-server that is started for the class. The store
 * connects once before the tests and disconnects before the server stops. Beyond the shared
 * checks, it covers writes with an expire duration, both GetMulti forms, GetRawMulti, Delete and
 * flushAllDatabase, and it reads TTLs through a plain Jedis client.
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

import redis.clients.jedis.Jedis;

public class DBRedisTest {
	private static RedisServerProcess server;
	private static DBRedis db;

	@BeforeClass
	public static void start() throws Exception {
		
		server = new RedisServerProcess(false);
		db = new DBRedis();
		assertTrue(db.Connect("127.0.0.1", server.port, null));
	}

	@AfterClass
	public static void stop() throws Exception {
		
		db.Disconnect();
		server.stop();
	}

	@Test
	public void typedAndRawValuesComeBackAndAddWritesOnlyAnAbsentKey() throws Exception {
		
		DBKeyValueChecks.typedAndRawValuesComeBack(db, "");
		DBKeyValueChecks.addWritesOnlyAnAbsentKey(db, "");
		// Raw bytes are no record, so Get cannot read them.
		assertNull(db.Get("raw"));
	}

	@Test
	public void writesWithAnExpireDurationLeaveATimeToLive() throws Exception {
		
		// An expire duration of 60 must leave each key a TTL of more than 0 and at most 60
		// seconds.
		assertTrue(db.Set("ttl_set", 5, 60));
		assertTrue(db.SetRaw("ttl_set_raw", new byte[] { 1 }, 60));
		assertTrue(db.Add("ttl_add", 5, 60));
		assertFalse(db.Add("ttl_add", 6, 60));
		assertTrue(db.AddRaw("ttl_add_raw", new byte[] { 1 }, 60));
		// The refused second Add left the first value, 5, in place.
		assertEquals(5, db.Get("ttl_add"));
		server.assertExpiresWithinAMinute("ttl_set", "ttl_set_raw", "ttl_add", "ttl_add_raw");
		// try-with-resources closes the plain client after the TTL read.
		try (Jedis jedis = server.client()) {
			db.Set("ttl_none", 5);
			// Set without an expiry leaves no TTL, which Redis reports as -1; a missing key would
			// report -2.
			assertEquals(-1L, (long)jedis.ttl("ttl_none"));
		}
	}

	@Test
	public void multiReadsGiveNullForAMissingKey() throws Exception {
		
		db.Set("multi_a", 1);
		db.Set("multi_b", "two");
		// Deleting first makes sure the key is absent whatever another test wrote.
		db.Delete("multi_missing");
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("multi_a", 1);
		expected.put("multi_b", "two");
		expected.put("multi_missing", null);
		assertEquals(expected, db.GetMulti(Arrays.asList("multi_a", "multi_b", "multi_missing")));
		// The Collection and array forms of GetMulti give the same map, with the missing key
		// present and mapped to null.
		assertEquals(expected, db.GetMulti(new String[] { "multi_a", "multi_b", "multi_missing" }));
		
		db.SetRaw("multi_raw", new byte[] { 3 });
		Map<String, byte[]> raw = db.GetRawMulti(Arrays.asList("multi_raw", "multi_missing"));
		// The raw multi-read keeps the missing key too, so two keys give two entries.
		assertEquals(2, raw.size());
		assertArrayEquals(new byte[] { 3 }, raw.get("multi_raw"));
		assertNull(raw.get("multi_missing"));
	}

	@Test
	public void deleteAndFlushRemoveKeys() throws Exception {
		
		db.Set("delete_me", 1);
		assertTrue(db.Delete("delete_me"));
		assertNull(db.Get("delete_me"));
		
		db.Set("flush_me", 1);
		// flushAllDatabase clears every key on the server, including keys other tests in this
		// class wrote; each test writes its own keys before reading them.
		db.flushAllDatabase();
		assertNull(db.GetRaw("flush_me"));
	}
}
