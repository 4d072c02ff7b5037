package com.velvefen.framework.common.dbkeyvalue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every key-value store. Typed values go through Set, Add, Get and GetMulti; byte arrays
 * go through SetRaw, AddRaw and GetRaw as they are.
 */
public abstract class DBKeyValue {
	/**
	 * Settings of the store, read by the subclasses that take any; null when none are given.
	 */
	protected HashMap<String, Object> m_Configs;

	/**
	 * Returns false when the store can't be reached.
	 */
	public abstract boolean Connect();

	public abstract byte[] GetRaw(String Key) throws Exception;

	/**
	 * Null for a missing key.
	 */
	public abstract Object Get(String Key) throws Exception;

	public abstract Map<String, Object> GetMulti(Collection<String> Keys) throws Exception;

	/**
	 * False when the value's type is not one the store takes.
	 */
	public abstract boolean Set(String Key, Object Value);

	public abstract boolean SetRaw(String Key, byte[] Value);

	/**
	 * Writes only when the key is absent. Returns false for a present key or a null value.
	 */
	public abstract boolean Add(String Key, Object Value);

	public abstract boolean AddRaw(String Key, byte[] Value);
}
