package com.velvefen.framework.codec;

/**
 * A record to write, as FBEncode, and to read, through FBDecode, in the same byte layout; there
 * is no cipher. A record made from null bytes is empty.
 */
public class FBEncrypt extends FBEncode {
	/**
	 * A size-0 decoder holds no fields, so every getter returns null until decode.
	 */
	private FBDecode decoded = new FBDecode(0);

	public FBEncrypt() {
		
	}

	public FBEncrypt(byte[] data) {
		
		if (data != null)
			decode(data);
	}

	public void decode(byte[] data) {
		
		// Sized to exactly this data, and replacing what an earlier decode read. Null data throws
		// here.
		decoded = new FBDecode(data.length);
		decoded.decode(data);
	}

	public Object getValue(String name) {
		
		return decoded.getValue(name);
	}

	public String getString(String name) {
		
		// A field stored as another type throws ClassCastException; an int read through getLong is
		// one case.
		return (String)getValue(name);
	}

	public Long getLong(String name) {
		
		return (Long)getValue(name);
	}

	public Integer getInt(String name) {
		
		return (Integer)getValue(name);
	}

	public Float getFloat(String name) {
		
		return (Float)getValue(name);
	}

	public Double getDouble(String name) {
		
		return (Double)getValue(name);
	}

	/**
	 * A boolean is stored as a byte, so any byte but 0 reads as true.
	 */
	public Boolean getBoolean(String name) {
		
		Byte value = (Byte)getValue(name);
		
		return value == null ? null : value != 0;
	}
}
