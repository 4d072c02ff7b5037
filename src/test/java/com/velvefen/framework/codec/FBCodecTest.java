/*
 * Round-trips a record of every field type through FBEncode and FBDecode, and through FBEncrypt's
 * typed getters, then checks that empty input gives no fields and that malformed input throws.
 * record() builds the shared record: ten fields, with two booleans stored as bytes and a non-ASCII
 * string whose UTF-8 length differs from its char count.
 */
package com.velvefen.framework.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class FBCodecTest {

	private static byte[] record() {
		
		FBEncode encode = new FBEncode();
		encode.addByte("byte", (byte)-5);
		encode.addShort("short", Short.MIN_VALUE);
		encode.addInt("int", 1368);
		encode.addLong("long", Long.MAX_VALUE);
		encode.addFloat("float", 1368.68F);
		encode.addDouble("double", 1368.68);
		// "héllo wörld" has 11 chars but 13 UTF-8 bytes, because é and ö take two bytes each, so
		// its length prefix is 13.
		encode.addString("string", "héllo wörld");
		// An empty string is written as a length of 0 followed by no bytes.
		encode.addString("empty", "");
		encode.addBoolean("yes", true);
		encode.addBoolean("no", false);
		
		return encode.toByteArray();
	}

	@Test
	public void decodeGivesEachFieldExactlyAsItsOwnType() {
		
		byte[] bytes = record();
		// The decoder's buffer must be at least as large as the record, or put overflows.
		FBDecode decode = new FBDecode(bytes.length);
		decode.decode(bytes);
		
		assertEquals(Byte.valueOf((byte)-5), decode.getValue("byte"));
		assertEquals(Short.valueOf(Short.MIN_VALUE), decode.getValue("short"));
		assertEquals(Integer.valueOf(1368), decode.getValue("int"));
		assertEquals(Long.valueOf(Long.MAX_VALUE), decode.getValue("long"));
		assertEquals(Float.valueOf(1368.68F), decode.getValue("float"));
		assertEquals(Double.valueOf(1368.68), decode.getValue("double"));
		assertEquals("héllo wörld", decode.getValue("string"));
		assertEquals("", decode.getValue("empty"));
		// Booleans come back as Byte 1 and 0, not as Boolean.
		assertEquals(Byte.valueOf((byte)1), decode.getValue("yes"));
		assertEquals(Byte.valueOf((byte)0), decode.getValue("no"));
		assertNull(decode.getValue("absent"));
	}

	@Test
	public void encryptReadsWhatEncodeWrote() {
		
		FBEncrypt read = new FBEncrypt(record());
		assertEquals("héllo wörld", read.getString("string"));
		// The == comparison unboxes the getter's Long; a missing field would throw
		// NullPointerException here, not return false.
		assertTrue(read.getLong("long") == Long.MAX_VALUE);
		assertTrue(read.getInt("int") == 1368);
		assertTrue(read.getFloat("float") == 1368.68F);
		assertTrue(read.getDouble("double") == 1368.68);
		assertTrue(read.getBoolean("yes"));
		assertFalse(read.getBoolean("no"));
		assertNull(read.getBoolean("absent"));
		
		// decode on a written record replaces what it reads, and writing goes on as FBEncode's.
		FBEncrypt write = new FBEncrypt();
		write.addInt("int", 7);
		// decode replaces only the fields that are read back; the int field stays in the written
		// list, so a second toByteArray would still hold it.
		write.decode(write.toByteArray());
		assertEquals(7, write.getValue("int"));
		assertNull(write.getValue("string"));
	}

	@Test
	public void emptyRecordsHaveNoFields() {
		
		// A null array skips decode, so the initial empty FBDecode(0) answers, and it holds no
		// values.
		assertNull(new FBEncrypt(null).getValue("v"));
		assertNull(new FBEncrypt().getValue("v"));
		assertEquals(0, new FBEncode().toByteArray().length);
		FBDecode decode = new FBDecode(0);
		decode.decode(new byte[0]);
		assertNull(decode.getValue("v"));
	}

	@Test
	public void malformedBytesAreRefused() {
		
		byte[] bytes = record();
		// Dropping the last byte cuts off the value of the final field, no, so get throws
		// BufferUnderflowException. The second array is read as type 99, a name of length 1, "v",
		// and then readValue throws IllegalArgumentException.
		byte[][] bad = {
			Arrays.copyOf(bytes, bytes.length - 1),	// cut short
			{ 99, 0, 0, 0, 1, 'v', 0 },	// unknown type
		};
		for (byte[] data : bad) {
			try {
				new FBDecode(data.length).decode(data);
				fail("decoded " + Arrays.toString(data));
			}
			catch (RuntimeException expected) {
			}
		}
		try {
			// A buffer one byte smaller than the data makes put throw BufferOverflowException
			// before any field is read.
			new FBDecode(bytes.length - 1).decode(bytes);
			fail("decoded more bytes than its size");
		}
		catch (RuntimeException expected) {
		}
	}
}
