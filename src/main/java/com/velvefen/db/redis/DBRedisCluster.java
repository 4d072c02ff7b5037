package com.velvefen.db.redis;

import com.velvefen.framework.codec.FBEncode;
import com.velvefen.framework.codec.FBEncrypt;
import com.velvefen.framework.common.dbkeyvalue.CompareAndSwapValue;
import com.velvefen.framework.common.dbkeyvalue.DBKeyValue;
import com.velvefen.framework.log.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Data Store in Redis
 */
public class DBRedisCluster extends DBKeyValue {
	/**
	 * Shared cluster client set by ConnectCluster and used by all operations. JedisCluster manages
	 * its own per-node connection pools.
	 */
	private JedisCluster jedisCluster;

	/**
	 * To get the data without specify its data type. That means, if the original data added in DB is integer, the result of this function is byte array, not integer.
	 * 
	 * @param Key
	 *            Key for the data to be retrieved
	 * @return Original data (byte array)
	 * @throws Exception
	 *             Call this function will throw exception when there is something wrong happened.
	 */
	@Override
	public byte[] GetRaw(String Key) throws Exception {
		JedisCluster conn = null;
		try {
			conn = getResource();
			if (null != conn) {
				// Keys are encoded with the platform default charset, so readers and writers must
				// agree on it.
				return conn.get(Key.getBytes());
			} else {
				LogHelper.Log("### ERROR! Jedis connection not available");
			}
		} catch (Exception e) {
			// Failures are logged and turn into a null result instead of being thrown, even though
			// the method declares Exception. Callers cannot tell a missing key from a failed call.
			LogHelper.LogException("exception in DBRedis", e);
		} finally {
			if (conn != null) {
				freeConnection(conn);
			}
		}
		return null;
	}

	/**
	 * To get the data with original data type.
	 * 
	 * @param Key
	 *            Key for the data to be retrieved
	 * @return Original data
	 * @throws Exception
	 *             Call this function will throw exception when there is something wrong happened.
	 */
	@Override
	public Object Get(String Key) throws Exception {
		JedisCluster conn = null;
		try {
			conn = getResource();
			if (null != conn) {
				byte[] bytes = conn.get(Key.getBytes());
				FBEncrypt fbEncrypt = new FBEncrypt(bytes);
				// Every typed value written by Set or Add is wrapped in an FBEncode record under
				// the single field "v". A byte[] given to Set or Add is stored without that
				// wrapper, so read such values with GetRaw.
				return fbEncrypt.getValue("v");
			} else {
				LogHelper.Log("### ERROR! Jedis connection not available");
			}
		} catch (Exception e) {
			LogHelper.LogException("exception in DBRedis", e);
		} finally {
			if (conn != null) {
				freeConnection(conn);
			}
		}
		return null;
	}

	public CompareAndSwapValue<byte[]> GetRawAndCasId(String Key) throws Exception {
		// Redis here has no CAS id, so both CAS reads always throw.
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public CompareAndSwapValue<Object> GetValueAndCasId(String Key) throws Exception {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * To get multiple data with given keys.
	 * 
	 * @param keys
	 *            Keys of the data to be retrieved.
	 * @return Map of key-value pairs retrieved.
	 * @throws Exception
	 *             Call this function will throw exception when there is something wrong happened.
	 */
	public Map<String, Object> GetMulti(String[] keys) throws Exception {
		return GetMulti(Arrays.asList(keys));
	}

	/**
	 * To get multiple data with given keys.
	 * 
	 * @param keys
	 *            Keys of the data to be retrieved.
	 * @return Map of key-value pairs retrieved.
	 */
	@Override
	public Map<String, Object> GetMulti(Collection<String> keys) throws Exception {
		JedisCluster conn = null;
		try {
			conn = getResource();
			if (null != conn) {
				List<byte[]> keyList = new ArrayList<byte[]>();
				for (String key : keys) {
					keyList.add(key.getBytes());
				}
				byte[][] keyArrays = keyList.toArray(new byte[0][]);
				// The keys may lie in different hash slots, which one mget can't read, so each key
				// is read on its own and index i of valueList belongs to keyArrays[i]. Duplicate
				// keys collapse into one map entry, and an empty collection yields an empty map.
				List<byte[]> valueList = new ArrayList<byte[]>();
				for (byte[] key : keyArrays) {
					valueList.add(conn.get(key));
				}
				Map<String, Object> ret = new HashMap<String, Object>();
				for (int i = 0; i < keyArrays.length; i++) {
					FBEncrypt fbEncrypt = new FBEncrypt(valueList.get(i));
					// Keys are turned back into strings with the same platform default charset
					// used to encode them, so the map keys match the caller's strings.
					ret.put(new String(keyArrays[i]), fbEncrypt.getValue("v"));
				}
				return ret;
			} else {
				LogHelper.Log("### ERROR! Jedis connection not available");
			}
		} catch (Exception e) {
			LogHelper.LogException("exception in DBRedis", e);
		} finally {
			if (conn != null) {
				freeConnection(conn);
			}
		}
		return null;
	}

	public Map<String, byte[]> GetRawMulti(Collection<String> keys) throws Exception {
		JedisCluster conn = null;
		try {
			conn = getResource();
			if (null != conn) {
				List<byte[]> keyList = new ArrayList<byte[]>();
				for (String key : keys) {
					keyList.add(key.getBytes());
				}
				byte[][] keyArrays = keyList.toArray(new byte[0][]);
				List<byte[]> valueList = new ArrayList<byte[]>();
				for (byte[] key : keyArrays) {
					valueList.add(conn.get(key));
				}
				Map<String, byte[]> ret = new HashMap<String, byte[]>();
				for (int i = 0; i < keyArrays.length; i++) {
					// A key with no stored value maps to null here instead of being left out of
					// the map.
					ret.put(new String(keyArrays[i]), valueList.get(i));
				}
				return ret;
			} else {
				LogHelper.Log("### ERROR! Jedis connection not available");
			}
		} catch (Exception e) {
			LogHelper.LogException("exception in DBRedis", e);
		} finally {
			if (conn != null) {
				freeConnection(conn);
			}
		}
		return null;
	}

	@Override
	public boolean Add(String key, Object value) {
		try {
			FBEncode encode = new FBEncode();
			if (value instanceof Byte) {
				encode.addByte("v", (Byte) value);
			} else if (value instanceof Short) {
				encode.addShort("v", (Short) value);
			} else if (value instanceof Integer) {
				encode.addInt("v", (Integer) value);
			} else if (value instanceof Long) {
				encode.addLong("v", (Long) value);
			} else if (value instanceof Float) {
				encode.addFloat("v", (Float) value);
			} else if (value instanceof Double) {
				encode.addDouble("v", (Double) value);
			} else if (value instanceof String) {
				encode.addString("v", (String) value);
			} else if (value instanceof Boolean) {
				encode.addBoolean("v", (Boolean) value);
			} else if (value instanceof byte[]) {
				// A byte[] skips the "v" wrapper and is stored as is.
				return AddRaw(key, (byte[]) value);
			} else {
				// Types not listed, including null, are rejected here. The catch below logs the
				// exception and the method returns false.
				throw new UnsupportedOperationException("Not support this kind of value");
			}
			// The encoded record is written only if the key is absent. See AddRaw.
			return AddRaw(key, encode.toByteArray());
		} catch (Exception e) {
			LogHelper.LogException("Add", e);
		}
		return false;
	}

	public boolean Add(String key, Object value, int ExpireDuration) {
		try {
			FBEncode encode = new FBEncode();
			if (value instanceof Byte) {
				encode.addByte("v", (Byte) value);
			} else if (value instanceof Short) {
				encode.addShort("v", (Short) value);
			} else if (value instanceof Integer) {
				encode.addInt("v", (Integer) value);
			} else if (value instanceof Long) {
				encode.addLong("v", (Long) value);
			} else if (value instanceof Float) {
				encode.addFloat("v", (Float) value);
			} else if (value instanceof Double) {
				encode.addDouble("v", (Double) value);
			} else if (value instanceof String) {
				encode.addString("v", (String) value);
			} else if (value instanceof Boolean) {
				encode.addBoolean("v", (Boolean) value);
			} else if (value instanceof byte[]) {
				return AddRaw(key, (byte[]) value, ExpireDuration);
			} else {
				throw new UnsupportedOperationException("Not support this kind of value");
			}
			return AddRaw(key, encode.toByteArray(), ExpireDuration);
		} catch (Exception e) {
			LogHelper.LogException("Add", e);
		}
		return false;
	}

	/**
	 * Add a Key-Value pair which does not exist yet. If the key already existed in the data store, the new data can not be updated.
	 * 
	 * @param Key
	 *            Key
	 * @param Value
	 *            Value
	 * @return <code>true</code> if no data for the given key is stored in data store. Otherwise, false is returned.
	 */
	@Override
	public boolean AddRaw(String Key, byte[] Value) {
		JedisCluster conn = null;
		try {
			conn = getResource();
			if (null != conn) {
				// SETNX writes only an absent key, in one atomic command, and Value goes in
				// exactly as given.
				return conn.setnx(Key.getBytes(), Value) == 1;
			} else {
				LogHelper.Log("### ERROR! Jedis connection not available");
			}
		} catch (Exception e) {
			LogHelper.LogException("exception in DBRedis", e);
		} finally {
			if (conn != null) {
				freeConnection(conn);
			}
		}
		return false;
	}

	/**
	 * Add a Key-Value pair which does not exist yet. If the key already existed in the data store, the new data can not be updated.
	 * 
	 * @param Key
	 *            Key
	 * @param Value
	 *            Value
	 * @param ExpireDuration
	 *            ExpireDuration
	 * @return <code>true</code> if no data for the given key is stored in data store. Otherwise, false is returned.
	 */
	public boolean AddRaw(String Key, byte[] Value, int ExpireDuration) {
		JedisCluster conn = null;
		try {
			conn = getResource();
			if (null != conn) {
				// SET with NX and EX writes only an absent key, with its expiry in seconds, in one
				// atomic command.
				return "OK".equals(conn.set(Key.getBytes(), Value, "NX".getBytes(), "EX".getBytes(), ExpireDuration));
			} else {
				LogHelper.Log("### ERROR! Jedis connection not available");
			}
		} catch (Exception e) {
			LogHelper.LogException("exception in DBRedis", e);
		} finally {
			if (conn != null) {
				freeConnection(conn);
			}
		}
		return false;
	}

	@Override
	public boolean Set(String key, Object value) {
		try {
			FBEncode encode = new FBEncode();
			if (value instanceof Byte) {
				encode.addByte("v", (Byte) value);
			} else if (value instanceof Short) {
				encode.addShort("v", (Short) value);
			} else if (value instanceof Integer) {
				encode.addInt("v", (Integer) value);
			} else if (value instanceof Long) {
				encode.addLong("v", (Long) value);
			} else if (value instanceof Float) {
				encode.addFloat("v", (Float) value);
			} else if (value instanceof Double) {
				encode.addDouble("v", (Double) value);
			} else if (value instanceof String) {
				encode.addString("v", (String) value);
			} else if (value instanceof Boolean) {
				encode.addBoolean("v", (Boolean) value);
			} else if (value instanceof byte[]) {
				return SetRaw(key, (byte[]) value);
			} else {
				throw new UnsupportedOperationException("Not support this kind of value");
			}
			// Overwrites any existing value and clears nothing else.
			return SetRaw(key, encode.toByteArray());
		} catch (Exception e) {
			LogHelper.LogException("Set", e);
		}
		return false;
	}

	public boolean Set(String key, Object value, int ExpireDuration) {
		try {
			FBEncode encode = new FBEncode();
			if (value instanceof Byte) {
				encode.addByte("v", (Byte) value);
			} else if (value instanceof Short) {
				encode.addShort("v", (Short) value);
			} else if (value instanceof Integer) {
				encode.addInt("v", (Integer) value);
			} else if (value instanceof Long) {
				encode.addLong("v", (Long) value);
			} else if (value instanceof Float) {
				encode.addFloat("v", (Float) value);
			} else if (value instanceof Double) {
				encode.addDouble("v", (Double) value);
			} else if (value instanceof String) {
				encode.addString("v", (String) value);
			} else if (value instanceof Boolean) {
				encode.addBoolean("v", (Boolean) value);
			} else if (value instanceof byte[]) {
				return SetRaw(key, (byte[]) value, ExpireDuration);
			} else {
				throw new UnsupportedOperationException("Not support this kind of value");
			}
			// The expiry counts in seconds from this write.
			return SetRaw(key, encode.toByteArray(), ExpireDuration);
		} catch (Exception e) {
			LogHelper.LogException("Set", e);
		}
		return false;
	}

	/**
	 * Replace the old up-to-date value with the new value, if the key is not exist in redis, this value will be inserted to redis.
	 * 
	 * @param Key
	 *            Key
	 * @param Value
	 *            Value
	 * @return <code>true</code> if the data is stored. Otherwise, <code>false</code> is returned.
	 */
	@Override
	public boolean SetRaw(String Key, byte[] Value) {
		JedisCluster conn = null;
		try {
			conn = getResource();
			if (null != conn) {
				conn.set(Key.getBytes(), Value);
				return true;
			} else {
				LogHelper.Log("### ERROR! Jedis connection not available");
			}
		} catch (Exception e) {
			LogHelper.LogException("exception in DBRedis", e);
		} finally {
			if (conn != null) {
				freeConnection(conn);
			}
		}
		return false;
	}

	/**
	 * Replace the old up-to-date value with the new value, if the key is not exist in redis, this value will be inserted to redis.
	 * 
	 * @param Key
	 *            Key
	 * @param Value
	 *            Value
	 * @param ExpireDuration
	 *            ExpireDuration
	 * @return <code>true</code> if the data is stored. Otherwise, <code>false</code> is returned.
	 */
	public boolean SetRaw(String Key, byte[] Value, int ExpireDuration) {
		JedisCluster conn = null;
		try {
			conn = getResource();
			if (null != conn) {
				// SETEX stores the value and its expiry in one command. ExpireDuration counts
				// seconds. For example, 60 lets the key live for one minute after this call.
				conn.setex(Key.getBytes(), ExpireDuration, Value);
				return true;
			} else {
				LogHelper.Log("### ERROR! Jedis connection not available");
			}
		} catch (Exception e) {
			LogHelper.LogException("exception in DBRedis", e);
		} finally {
			if (conn != null) {
				freeConnection(conn);
			}
		}
		return false;
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public boolean CompareAndSwap(String Key, long CasId, Object Value) {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public boolean CompareAndSwap(String Key, long CasId, Object Value, int ExpireDuration) {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public boolean CompareAndSwapRaw(String Key, long CasId, byte[] Value) {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public boolean CompareAndSwapRaw(String Key, long CasId, byte[] Value, int ExpireDuration) {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public long Increase(String Key, int num_incre) throws Exception {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public long Increase(String Key, int num_incre, long defaultValue) throws Exception {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public long Increase(String Key, int num_incre, long defaultValue, int ExpireDuration) throws Exception {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public long Decrease(String Key, int num_decre) throws Exception {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public long Decrease(String Key, int num_decre, long defaultValue) throws Exception {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public long Decrease(String Key, int num_decre, long defaultValue, int ExpireDuration) throws Exception {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Not supported; always throws {@link UnsupportedOperationException}.
	 */
	public boolean Replace(String Key, Object Value, int ExpireDuration) {
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * To delete a key-value object with the given key.
	 * 
	 * @param Key
	 *            Key
	 * @return <code>true</code> if the data is deleted successfully.
	 */
	public boolean Delete(String Key) {
		JedisCluster conn = null;
		try {
			conn = getResource();
			if (null != conn) {
				// This returns true whether or not the key existed, because the count returned by
				// DEL is ignored.
				conn.del(Key);
				return true;
			} else {
				LogHelper.Log("### ERROR! Jedis connection not available");
			}
		} catch (Exception e) {
			LogHelper.LogException("exception in DBRedis", e);
		} finally {
			if (conn != null) {
				freeConnection(conn);
			}
		}
		return false;
	}

	public boolean ValidateConfigs(HashMap<String, Object> Configs) {
		// Always returns false, whatever the configs hold.
		return false;
	}

	/**
	 * Not supported; use {@link #ConnectCluster(String, int, String)} instead.
	 */
	public boolean Connect() {
		throw new UnsupportedOperationException("This function is not supported. Use Connect(address, port) or ConnectCluster(address, port) instead");
	}

	/**
	 * Not supported; use {@link #ConnectCluster(String, int, String)} instead.
	 */
	public boolean Connect(String server_address) {
		throw new UnsupportedOperationException("This function is not supported. Use Connect(address, port) or ConnectCluster(address, port) instead");
	}

	/**
	 * Connect to Redis client with server address and server port.
	 * 
	 * @param address
	 *            Address of server.
	 * @param port
	 *            Port of server.
	 * @param password
	 *            Password of server.
	 * @return Return <code>true</code> if connection established successfully.
	 */
	public boolean ConnectCluster(String address, int port, final String password) {
		try {
			final JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
			final Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();
			jedisClusterNodes.add(new HostAndPort(address, port));
			// This replaces the shared client used by every other method. Calling this again
			// closes the earlier client first.
			if (jedisCluster != null) {
				jedisCluster.close();
			}
			jedisCluster = new JedisCluster(jedisClusterNodes, Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT, 5, password, jedisPoolConfig);
			return true;
		} catch (Exception e) {
			LogHelper.LogException("Exception in init Redis", e);
			return false;
		}
	}

	public void Disconnect() {
		try {
			// Closes the shared client. After this every data method logs its exception and
			// returns null or false until ConnectCluster runs again.
			jedisCluster.close();
		} catch (IOException e) {
			LogHelper.LogException("Exception in closing Redis", e);
		}
	}

	/**
	 * Returns the single shared cluster client. It is null before ConnectCluster succeeds, and the
	 * data methods then log an error and return null or false.
	 */
	private JedisCluster getResource() {
		return jedisCluster;
	}

	// The cluster client is shared, so there is nothing to release per call.
	private void freeConnection(final JedisCluster jedisCluster) {

	}

	public Map<Object, Map<String, String>> GetStats() {
		throw new UnsupportedOperationException("Data Store does not support GetStats");
	}
}
