package com.velvefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.velvefen.framework.common.dbkeyvalue.DBKeyValue;

/**
 * The checks every store passes through the DBKeyValue base, on keys that begin with a prefix.
 */
public class DBKeyValueChecks {

	/**
	 * Each type Set takes comes back from Get as that type, a boolean as a byte; another type is
	 * refused; raw bytes come back as they are; a missing key reads as null.
	 */
	public static void typedAndRawValuesComeBack(DBKeyValue db, String prefix) throws Exception {
		
		// One value per type that Set takes. 1L << 40 does not fit an int, and "héllo" has a
		// two-byte UTF-8 character.
		Object[] values = { (byte)7, (short)-300, 1368, 1L << 40, 1368.68F, 1368.68, "héllo" };
		for (Object value : values) {
			assertTrue(db.Set(prefix + "typed", value));
			// assertEquals compares the boxed type, so a Short that comes back as an Integer
			// fails.
			assertEquals(value, db.Get(prefix + "typed"));
		}
		db.Set(prefix + "typed", true);
		// A boolean comes back as the Byte 1 or 0, not as a Boolean.
		assertEquals((byte)1, db.Get(prefix + "typed"));
		db.Set(prefix + "typed", false);
		assertEquals((byte)0, db.Get(prefix + "typed"));
		assertFalse(db.Set(prefix + "refused", new Object()));
		assertFalse(db.Add(prefix + "refused", null));
		
		// Zero and negative bytes must come back unchanged.
		byte[] bytes = { 0, 9, -1, 42 };
		assertTrue(db.SetRaw(prefix + "raw", bytes));
		assertArrayEquals(bytes, db.GetRaw(prefix + "raw"));
		assertNull(db.GetRaw(prefix + "missing"));
		assertNull(db.Get(prefix + "missing"));
	}

	public static void addWritesOnlyAnAbsentKey(DBKeyValue db, String prefix) throws Exception {
		
		// The nanoTime suffix gives a key that is absent on every run, which Add needs.
		String add = prefix + "add_" + System.nanoTime();
		assertTrue(db.Add(add, "first"));
		assertFalse(db.Add(add, "second"));
		assertEquals("first", db.Get(add));
		
		assertTrue(db.AddRaw(add + "_raw", new byte[] { 1 }));
		assertFalse(db.AddRaw(add + "_raw", new byte[] { 2 }));
		assertArrayEquals(new byte[] { 1 }, db.GetRaw(add + "_raw"));
		
		// Four callers that add one absent key at the same moment: one of them writes it.
		ExecutorService callers = Executors.newFixedThreadPool(4);
		try {
			for (int round = 0; round < 25; round++) {
				String raced = add + "_raced_" + round;
				// The barrier holds all four callers until each is ready, so their Adds overlap.
				CyclicBarrier together = new CyclicBarrier(4);
				List<Callable<Boolean>> adds = new ArrayList<Callable<Boolean>>();
				for (int i = 0; i < 4; i++) {
					String value = "caller " + i;
					adds.add(() -> { together.await(); return db.Add(raced, value); });
				}
				int written = 0;
				for (Future<Boolean> added : callers.invokeAll(adds))
					if (added.get())
						written++;
				// Exactly one Add returns true; the key is the failure message.
				assertEquals(raced, 1, written);
			}
		} finally {
			callers.shutdown();
		}
	}
}
