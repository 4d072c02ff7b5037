package com.velvefen.framework.codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a record written by FBEncode. It is sized to the bytes it will decode; a field that is
 * cut short or of an unknown type makes decode throw.
 */
public class FBDecode {
	private final ByteBuffer buffer;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public FBDecode(int size) {
		
		// The capacity is fixed here: decode of more bytes than size throws
		// BufferOverflowException, and a size of 0 takes only empty input.
		buffer = ByteBuffer.allocate(size);
	}

	public void decode(byte[] data) {
		
		// Fields of an earlier record are dropped, so one missing from this record reads as null.
		values.clear();
		buffer.clear();
		// flip sets the limit to the bytes just put, so a record shorter than the capacity is read
		// only up to its own end.
		buffer.put(data).flip();
		
		// Each pass reads one whole field; a record that ends mid-field throws
		// BufferUnderflowException.
		while (buffer.hasRemaining()) {
			
			byte type = buffer.get();
			String name = readString();
			
			// A name that appears twice keeps its later value.
			values.put(name, readValue(type));
		}
	}

	/**
	 * @return the boxed value of the field's own type, or null where the record has no such field
	 */
	public Object getValue(String name) {
		
		return values.get(name);
	}

	private Object readValue(byte type) {
		
		switch (type) {
			case FBEncode.TYPE_BYTE: return buffer.get();
			case FBEncode.TYPE_SHORT: return buffer.getShort();
			case FBEncode.TYPE_INT: return buffer.getInt();
			case FBEncode.TYPE_LONG: return buffer.getLong();
			case FBEncode.TYPE_FLOAT: return buffer.getFloat();
			case FBEncode.TYPE_DOUBLE: return buffer.getDouble();
			case FBEncode.TYPE_STRING: return readString();
			default: throw new IllegalArgumentException("Unknown field type " + type);
		}
	}

	private String readString() {
		
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
