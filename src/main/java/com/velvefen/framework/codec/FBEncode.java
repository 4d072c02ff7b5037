package com.velvefen.framework.codec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a record of named, typed fields. Each field is laid out as its type (one byte), the
 * length of its name (int) and the name in UTF-8, then its value: byte, short, int, long, float
 * and double in big-endian order, a string as its length (int) and its UTF-8 bytes. A boolean is
 * written as a byte, 1 or 0. FBDecode reads the same layout.
 */
public class FBEncode {
	/**
	 * These codes are written into the bytes and matched by FBDecode, so changing one leaves
	 * records already written unreadable.
	 */
	static final byte TYPE_BYTE = 1;
	static final byte TYPE_SHORT = 2;
	static final byte TYPE_INT = 3;
	static final byte TYPE_LONG = 4;
	static final byte TYPE_FLOAT = 5;
	static final byte TYPE_DOUBLE = 6;
	static final byte TYPE_STRING = 7;

	/**
	 * One buffer per field, written out in the order added. A name added twice is written twice,
	 * and FBDecode keeps the later value.
	 */
	private final List<ByteBuffer> fields = new ArrayList<ByteBuffer>();

	public void addByte(String name, byte value) {
		
		field(TYPE_BYTE, name, Byte.BYTES).put(value);
	}

	public void addShort(String name, short value) {
		
		field(TYPE_SHORT, name, Short.BYTES).putShort(value);
	}

	public void addInt(String name, int value) {
		
		field(TYPE_INT, name, Integer.BYTES).putInt(value);
	}

	public void addLong(String name, long value) {
		
		field(TYPE_LONG, name, Long.BYTES).putLong(value);
	}

	public void addFloat(String name, float value) {
		
		field(TYPE_FLOAT, name, Float.BYTES).putFloat(value);
	}

	public void addDouble(String name, double value) {
		
		field(TYPE_DOUBLE, name, Double.BYTES).putDouble(value);
	}

	public void addString(String name, String value) {
		
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The value takes the int length and the bytes: "héllo" is 6 UTF-8 bytes, so 4 + 6 = 10.
		field(TYPE_STRING, name, Integer.BYTES + bytes.length).putInt(bytes.length).put(bytes);
	}

	public void addBoolean(String name, boolean value) {
		
		addByte(name, (byte)(value ? 1 : 0));
	}

	public byte[] toByteArray() {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// position is the filled length. Reading array() leaves the buffers as they are, so this
		// can be called again, also after more adds.
		for (ByteBuffer field : fields) out.write(field.array(), 0, field.position());
		
		return out.toByteArray();
	}

	/**
	 * Adds a field with its type and name written, and room left for a value of valueSize bytes.
	 */
	private ByteBuffer field(byte type, String name, int valueSize) {
		
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		// addInt("int", 7) gives 1 + 4 + 3 + 4 = 12 bytes.
		ByteBuffer field = ByteBuffer.allocate(Byte.BYTES + Integer.BYTES + nameBytes.length + valueSize);
		field.put(type).putInt(nameBytes.length).put(nameBytes);
		fields.add(field);
		
		return field;
	}
}
