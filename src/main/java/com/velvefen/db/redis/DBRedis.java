/*
 * Stores values in Redis through a pooled Jedis client behind the DBKeyValue API. Typed values are
 * wrapped by FBEncode under one field "v" before writing, and Get and GetMulti unwrap that field
 * with FBEncrypt. The raw methods pass bytes through unchanged. Each method that talks to Redis
 * borrows a connection with getResource and hands it back in finally with freeConnection, so
 * Connect(address, port, password) must run first to create jedisPool. Most failures are logged
 * and returned as null or false rather than thrown. Compare-and-swap, counters, Replace and
 * GetStats throw UnsupportedOperationException.
 */
package com.velvefen.db.redis;

import com.velvefen.framework.codec.FBEncode;
import com.velvefen.framework.codec.FBEncrypt;
import com.velvefen.framework.common.dbkeyvalue.CompareAndSwapValue;
import com.velvefen.framework.common.dbkeyvalue.DBKeyValue;
import com.velvefen.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class DBRedis extends DBKeyValue {
	/**
	 * Null until Connect(address, port, password) succeeds; each such call replaces it.
	 */
	private JedisPool jedisPool;
	
	/**
	 * Returns the stored bytes as written. It returns null for a missing key, an unavailable
	 * connection or any exception, which is logged rather than rethrown.
	 */
	@Override
	public byte[] GetRaw(String Key) throws Exception {

		Jedis jedis = null;
		
		try {
			
			jedis = this.getResource();
			
			if (jedis != null)
				return jedis.get(Key.getBytes());
			else {
				LogHelper.Log("### ERROR! Jedis connection not available");
				
				return null;
			}
		} catch (Exception ex) {
			
			LogHelper.LogException("exception in DBRedis", ex);
			
			return null;
		} finally {
			if (jedis != null)
				this.freeConnection(jedis);
		}
	}

	/**
	 * Returns null for a missing or zero-length value. Otherwise it expects the bytes written by
	 * Set or Add, where the payload sits under field "v".
	 */
	@Override
	public Object Get(String Key) throws Exception {
		
		Jedis jedis = null;
		
		try {
			
			jedis = this.getResource();
			
			if (jedis != null) {
				
				byte[] byte_value = jedis.get(Key.getBytes());
				
				if (byte_value != null && byte_value.length > 0) {
					
					FBEncrypt enc = new FBEncrypt(byte_value);

					return enc.getValue("v");
				} else 
					return null;
			}
			else {
				LogHelper.Log("### ERROR! Jedis connection not available");
				
				return null;
			}
		} catch (Exception ex) {
			
			LogHelper.LogException("exception in DBRedis", ex);
			
			return null;
		} finally {
			if (jedis != null)
				this.freeConnection(jedis);
		}
	}

	/**
	 * Compare-and-swap reads are not offered by this store; callers get
	 * UnsupportedOperationException.
	 */
	public CompareAndSwapValue<byte[]> GetRawAndCasId(String Key) throws Exception {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public CompareAndSwapValue<Object> GetValueAndCasId(String Key) throws Exception {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Wraps the array as a list and reuses the collection version, so both overloads behave the
	 * same.
	 */
	public Map<String, Object> GetMulti(String[] Keys) throws Exception {
		
		return GetMulti(Arrays.asList(Keys));
	}

	/**
	 * Fetches all keys in one MGET round trip. Redis returns values in key order, so values.get(i)
	 * belongs to keysArray[i]. For keys a and b, the map gets a paired with the decoded first
	 * value and b with the second. Duplicate keys collapse into one map entry.
	 */
	@Override
	public Map<String, Object> GetMulti(Collection<String> Keys) throws Exception {
		
		Jedis jedis = null;
		
		try {
			jedis = this.getResource();
			
			if (jedis != null) {

				List<byte[]> keys = new ArrayList<byte[]>();
				
				for (String k : Keys) keys.add(k.getBytes());
				
				// The zero-length array only supplies the element type; toArray allocates one of
				// the right size.
				byte[][] keysArray = keys.toArray(new byte[0][]);
				
		        List<byte[]> values = jedis.mget(keysArray);
		        
				Map<String, Object> ret = new HashMap<String, Object>();
				
				for (int i = 0; i < keysArray.length; i++) {
					
					FBEncrypt fbEncrypt = new FBEncrypt(values.get(i));
					
					// Keys are turned into bytes and back with the platform default charset, so
					// the map keys match the input strings as long as that charset can encode
					// them.
					ret.put(new String(keysArray[i]), fbEncrypt.getValue("v"));
				}

				return ret;
			}
			else {
				LogHelper.Log("### ERROR! Jedis connection not available");
				
				return null;
			}
		}
		catch (Exception ex) {
			
			LogHelper.LogException("exception in DBRedis", ex);
			
			return null;
		}
		finally {
			if (jedis != null)
				this.freeConnection(jedis);
		}
	}
	
	/**
	 * Like GetMulti, but it keeps the raw bytes; a key absent in Redis maps to null, as MGET
	 * returns nil for it.
	 */
	public Map<String, byte[]> GetRawMulti(Collection<String> Keys) throws Exception {
		
		Jedis jedis = null;
		
		try {
			jedis = this.getResource();
			
			if (jedis != null) {

				List<byte[]> keys = new ArrayList<byte[]>();
				
				for (String k : Keys) keys.add(k.getBytes());
				
				byte[][] keysArray = keys.toArray(new byte[0][]);
				
		        List<byte[]> values = jedis.mget(keysArray);
		        
				Map<String, byte[]> ret = new HashMap<String, byte[]>();
				for (int i = 0; i < keysArray.length; i++) ret.put(new String(keysArray[i]), values.get(i));

				return ret;
			}
			else {
				LogHelper.Log("### ERROR! Jedis connection not available");
				
				return null;
			}
		}
		catch (Exception ex) {
			
			LogHelper.LogException("exception in DBRedis", ex);
			
			return null;
		}
		finally {
			if (jedis != null)
				this.freeConnection(jedis);
		}
	}

	/**
	 * Picks the encoder call by the value's runtime type, and a byte[] is stored as is without the
	 * "v" wrapper. A null or unlisted type raises UnsupportedOperationException, which the catch
	 * turns into false. True means the key did not exist and was written.
	 */
	@Override
	public boolean Add(String Key, Object Value) {
		
		try {
			
			FBEncode encode = new FBEncode();
			
			if (Value instanceof Byte)
				encode.addByte("v", ((Byte)Value).byteValue());
			else if (Value instanceof Short)
				encode.addShort("v", ((Short)Value).shortValue());
			else if (Value instanceof Integer)
				encode.addInt("v", ((Integer)Value).intValue());
			else if (Value instanceof Long)
				encode.addLong("v", ((Long)Value).longValue());
			else if (Value instanceof Float)
				encode.addFloat("v", ((Float)Value).floatValue());
			else if (Value instanceof Double)
				encode.addDouble("v", ((Double)Value).doubleValue());
			else if (Value instanceof String)
				encode.addString("v", ((String)Value));
			else if (Value instanceof Boolean)
				encode.addBoolean("v", ((Boolean)Value).booleanValue());
			else if (Value instanceof byte[]) {
				
				return AddRaw(Key, (byte[])Value);
			}
			else
				throw new UnsupportedOperationException("Not support this kind of value");
			
			// Routed through AddRaw so the encoded value gets the same write-only-if-absent rule
			// as raw bytes.
			return AddRaw(Key, encode.toByteArray());
		}
		catch (Exception ex) {
			
			LogHelper.LogException("Add", ex);
			
			return false;
		}
	}

	/**
	 * Same type dispatch as Add, with ExpireDuration handed to the expiring AddRaw as seconds.
	 */
	public boolean Add(String Key, Object Value, int ExpireDuration) {
		
		try {
			
			FBEncode encode = new FBEncode();
			
			if (Value instanceof Byte)
				encode.addByte("v", ((Byte)Value).byteValue());
			else if (Value instanceof Short)
				encode.addShort("v", ((Short)Value).shortValue());
			else if (Value instanceof Integer)
				encode.addInt("v", ((Integer)Value).intValue());
			else if (Value instanceof Long)
				encode.addLong("v", ((Long)Value).longValue());
			else if (Value instanceof Float)
				encode.addFloat("v", ((Float)Value).floatValue());
			else if (Value instanceof Double)
				encode.addDouble("v", ((Double)Value).doubleValue());
			else if (Value instanceof String)
				encode.addString("v", ((String)Value));
			else if (Value instanceof Boolean)
				encode.addBoolean("v", ((Boolean)Value).booleanValue());
			else if (Value instanceof byte[]) {
				
				return AddRaw(Key, (byte[])Value, ExpireDuration);
			}
			else
				throw new UnsupportedOperationException("Not support this kind of value");
			
			return AddRaw(Key, encode.toByteArray(), ExpireDuration);
		}
		catch (Exception ex) {
			
			LogHelper.LogException("Add", ex);
			
			return false;
		}
	}

	/**
	 * Returns false for an existing key, an unavailable connection or an exception.
	 */
	@Override
	public boolean AddRaw(String Key, byte[] Value) {
		
		Jedis jedis = null;
		
		try {
			jedis = this.getResource();
			
			if (jedis != null) {
				// SETNX writes only an absent key, in one atomic command, so of two callers adding
				// the same key only one writes it.
				return jedis.setnx(Key.getBytes(), Value) == 1;
			}
			else {
				LogHelper.Log("### ERROR! Jedis connection not available");
				
				return false;
			}
		}
		catch (Exception ex) {
			
			LogHelper.LogException("exception in DBRedis", ex);
			
			return false;
		}
		finally {
			if (jedis != null)
				this.freeConnection(jedis);
		}
	}

	/**
	 * With NX Redis returns nil instead of OK when the key already exists. Comparing from the "OK"
	 * literal makes that null reply give false without a NullPointerException.
	 */
	public boolean AddRaw(String Key, byte[] Value, int ExpireDuration) {
		
		Jedis jedis = null;
		
		try {
			jedis = this.getResource();
			
			if (jedis != null) {
				// SET with NX and EX writes only an absent key, with its expiry in seconds, in one
				// atomic command.
				return "OK".equals(jedis.set(Key.getBytes(), Value, "NX".getBytes(), "EX".getBytes(), ExpireDuration));
			}
			else {
				LogHelper.Log("### ERROR! Jedis connection not available");
				
				return false;
			}
		}
		catch (Exception ex) {
			
			LogHelper.LogException("exception in DBRedis", ex);
			
			return false;
		}
		finally {
			if (jedis != null)
				this.freeConnection(jedis);
		}
	}

	/**
	 * Overwrites any existing value. It uses the same type dispatch as Add, so null or unlisted
	 * types give false and byte[] is stored without the "v" wrapper.
	 */
	@Override
	public boolean Set(String Key, Object Value) {
		
		try {
			
			FBEncode encode = new FBEncode();
			
			if (Value instanceof Byte)
				encode.addByte("v", ((Byte)Value).byteValue());
			else if (Value instanceof Short)
				encode.addShort("v", ((Short)Value).shortValue());
			else if (Value instanceof Integer)
				encode.addInt("v", ((Integer)Value).intValue());
			else if (Value instanceof Long)
				encode.addLong("v", ((Long)Value).longValue());
			else if (Value instanceof Float)
				encode.addFloat("v", ((Float)Value).floatValue());
			else if (Value instanceof Double)
				encode.addDouble("v", ((Double)Value).doubleValue());
			else if (Value instanceof String)
				encode.addString("v", ((String)Value));
			else if (Value instanceof Boolean)
				encode.addBoolean("v", ((Boolean)Value).booleanValue());
			else if (Value instanceof byte[]) {
				
				return SetRaw(Key, (byte[])Value);
			}
			else
				throw new UnsupportedOperationException("Not support this kind of value");
			
			return SetRaw(Key, encode.toByteArray());
		}
		catch (Exception ex) {
			
			LogHelper.LogException("Set", ex);
			
			return false;
		}
	}

	/**
	 * Same as Set, but the write goes through SetRaw with ExpireDuration in seconds.
	 */
	public boolean Set(String Key, Object Value, int ExpireDuration) {
		
		try {
			
			FBEncode encode = new FBEncode();
			
			if (Value instanceof Byte)
				encode.addByte("v", ((Byte)Value).byteValue());
			else if (Value instanceof Short)
				encode.addShort("v", ((Short)Value).shortValue());
			else if (Value instanceof Integer)
				encode.addInt("v", ((Integer)Value).intValue());
			else if (Value instanceof Long)
				encode.addLong("v", ((Long)Value).longValue());
			else if (Value instanceof Float)
				encode.addFloat("v", ((Float)Value).floatValue());
			else if (Value instanceof Double)
				encode.addDouble("v", ((Double)Value).doubleValue());
			else if (Value instanceof String)
				encode.addString("v", ((String)Value));
			else if (Value instanceof Boolean)
				encode.addBoolean("v", ((Boolean)Value).booleanValue());
			else if (Value instanceof byte[]) {
				
				return SetRaw(Key, (byte[])Value, ExpireDuration);
			}
			else
				throw new UnsupportedOperationException("Not support this kind of value");
			
			return SetRaw(Key, encode.toByteArray(), ExpireDuration);
		}
		catch (Exception ex) {
			
			LogHelper.LogException("Set", ex);
			
			return false;
		}
	}

	/**
	 * The SET reply is ignored; false comes only from an unavailable connection or an exception.
	 */
	@Override
	public boolean SetRaw(String Key, byte[] Value) {
		
		Jedis jedis = null;
		
		try {
			jedis = this.getResource();
			
			if (jedis != null) {
				
				jedis.set(Key.getBytes(), Value);
				
				return true;
			}
			else {
				LogHelper.Log("### ERROR! Jedis connection not available");
				
				return false;
			}
		}
		catch (Exception ex) {
			
			LogHelper.LogException("exception in DBRedis", ex);
			
			return false;
		}
		finally {
			if (jedis != null)
				this.freeConnection(jedis);
		}
	}

	/**
	 * Any error reply from Redis reaches the catch as an exception and yields false.
	 */
	public boolean SetRaw(String Key, byte[] Value, int ExpireDuration) {
		
		Jedis jedis = null;
		
		try {
			jedis = this.getResource();
			
			if (jedis != null) {
				
				// SETEX stores the value and its expiry in seconds in one command.
				jedis.setex(Key.getBytes(), ExpireDuration, Value);
				
				return true;
			}
			else {
				LogHelper.Log("### ERROR! Jedis connection not available");
				
				return false;
			}
		}
		catch (Exception ex) {
			
			LogHelper.LogException("exception in DBRedis", ex);
			
			return false;
		}
		finally {
			if (jedis != null)
				this.freeConnection(jedis);
		}
	}

	/**
	 * Compare-and-swap writes are not offered; all four overloads throw.
	 */
	public boolean CompareAndSwap(String Key, long CasId, Object Value) {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public boolean CompareAndSwap(String Key, long CasId, Object Value,
			int ExpireDuration) {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public boolean CompareAndSwapRaw(String Key, long CasId, byte[] Value) {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public boolean CompareAndSwapRaw(String Key, long CasId, byte[] Value,
			int ExpireDuration) {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Increase and Decrease are not offered either and throw the same exception type.
	 */
	public long Increase(String Key, int num_incre) throws Exception {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public long Increase(String Key, int num_incre, long defaultValue) throws Exception {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public long Increase(String Key, int num_incre, long defaultValue,
			int ExpireDuration) throws Exception {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public long Decrease(String Key, int num_decre) throws Exception {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public long Decrease(String Key, int num_decre, long defaultValue) throws Exception {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public long Decrease(String Key, int num_decre, long defaultValue,
			int ExpireDuration) throws Exception {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	public boolean Replace(String Key, Object Value, int ExpireDuration) {
		
		throw new UnsupportedOperationException("Redis does not support CompareAndSwapValue");
	}

	/**
	 * Returns true whether or not the key existed, since the DEL count is ignored. Only an
	 * unavailable connection or a caught exception leads to false, the latter at the final return.
	 */
	public boolean Delete(String Key) {
		
		Jedis jedis = null;
		
		try {
			jedis = this.getResource();
			
			if (jedis != null) {
				
				jedis.del(Key);
				
				return true;
			}
			else {
				LogHelper.Log("### ERROR! Jedis connection not available");
				
				return false;
			}
		}
		catch (Exception ex) {
			LogHelper.LogException("exception in DBRedis", ex);
		}
		finally {
			if (jedis != null)
				this.freeConnection(jedis);
		}
		
		return false;
	}

	/**
	 * No configuration is checked; the result is false for any input.
	 */
	public boolean ValidateConfigs(HashMap<String, Object> Configs) {
		
		return false;
	}

	/**
	 * Only the three-argument Connect builds the pool; the no-argument and one-argument forms
	 * throw.
	 */
	public boolean Connect() {
		
		throw new UnsupportedOperationException("This function is not supported. Use Connect(address, port) or ConnectCluster(address, port) instead");
	}

	public boolean Connect(String server_address) {
		
		throw new UnsupportedOperationException("This function is not supported. Use Connect(address, port) or ConnectCluster(address, port) instead");
	}
	
	/**
	 * A true result only means the pool object was built; whether the server accepts connections
	 * shows up on the first borrowed connection.
	 */
	public boolean Connect(String address, int port, String password){
		
		try {
			
			JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
			
			// The pool uses default settings and Jedis's default timeout. Calling Connect again
			// destroys the earlier pool before replacing it.
			if (jedisPool != null)
				jedisPool.destroy();
			// TestRedis passes a null password when none is given on its command line.
			jedisPool = new JedisPool(jedisPoolConfig, address, port, Protocol.DEFAULT_TIMEOUT, password);
			
			return true;
		} 
		catch (Exception ex) {
			
			LogHelper.LogException("Exception in init Redis", ex);
			
			return false;
		}
	}


	/**
	 * Later calls borrow from the destroyed pool, so Connect must run again before reuse.
	 */
	public void Disconnect() {
		
		jedisPool.destroy();
	}
	
	/**
	 * Each caller invokes this inside its try, so a failure to borrow is logged by that method's
	 * catch.
	 */
	private Jedis getResource() {
		
		return jedisPool.getResource();
	}

	/**
	 * Calling close() on a Jedis taken from a pool returns it to that pool instead of ending the
	 * connection for good.
	 */
	private void freeConnection(Jedis jedis) {
		
		if (jedis != null)
			jedis.close();
	}
	
	/**
	 * FLUSHALL removes every key in every database on the server, not only keys written here.
	 * Errors are only logged.
	 */
	public void flushAllDatabase() {
		
		Jedis jedis = null;
		
		try {
			jedis = this.getResource();
			
			if (jedis != null) {
				
				jedis.flushAll();
				
				LogHelper.Log("flushAllDatabase.. OK");
			}
			else
				LogHelper.Log("### ERROR! Jedis connection not available");
		}
		catch (Exception ex) {
			LogHelper.LogException("exception in RedisConnector.flushAllDatabase", ex);
		}
		finally {
			if (jedis != null)
				this.freeConnection(jedis);
		}
	}

	/**
	 * Statistics are not offered; the call always throws.
	 */
	public Map<Object, Map<String, String>> GetStats() {
		
		throw new UnsupportedOperationException("Data Store does not support GetStats");
	}
}
