/*
 * Runs a manual round-trip and timing check of the Redis key-value store, logging results instead
 * of asserting them. main reads host, port and an optional password, and runAllTest connects a
 * single DBRedis and then runs the binary, object, add and speed blocks in order. The blocks share
 * one connection pool and one key space. readSpeed and readSpeedMulti read the test_speed_ keys
 * that writeSpeed creates, so they only find values after the write block has run.
 */
package com.velvefen;

import com.velvefen.db.redis.DBRedis;
import com.velvefen.framework.codec.FBEncrypt;
import com.velvefen.framework.common.dbkeyvalue.DBKeyValue;
import com.velvefen.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class TestRedis {

	/**
	 * Arguments: host, port, and an optional password.
	 */
	public static void main(String[] args){
		// A missing third argument yields a null password. Fewer than two arguments throw before
		// any connection is made.
		runAllTest(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
	}

	public static void runAllTest(String address, int port, String password){
		LogHelper.Log("\n\nTestGAEDataStore... start run all test");
		
		// Connect(address, port, password) is declared on DBRedis, so it is reached through a
		// cast; every later call goes through the DBKeyValue type.
		DBKeyValue dbKeyValue = new DBRedis();
		((DBRedis)dbKeyValue).Connect(address, port, password);
		
		// Test write and read binary
		{
			// The record is built with FBEncrypt field names and stored with SetRaw, so no "v"
			// wrapper is added and it must be read back with GetRaw and decoded by the caller.
			FBEncrypt fbEncrypt = new FBEncrypt();
			fbEncrypt.addString("string", "hello world");
			fbEncrypt.addLong("long", new Long(1368));
			fbEncrypt.addInt("int", new Integer(1368));
			fbEncrypt.addFloat("float", new Float(1368.68F));
			fbEncrypt.addDouble("double", new Double(1368.68));
			fbEncrypt.addBoolean("boolean", new Boolean(true));
			

			dbKeyValue.SetRaw("test_set_binary", fbEncrypt.toByteArray());
				
			try{
				byte[] rawData = dbKeyValue.GetRaw("test_set_binary");

				
				FBEncrypt tmp = new FBEncrypt();
				tmp.decode(rawData);

				// Each line logs the decoded value and whether it equals what was written; a
				// mismatch is only logged, never thrown.
				LogHelper.Log("string value := " + tmp.getString("string") + ", equal := " + (tmp.getString("string").equals("hello world")));
				LogHelper.Log("long value := " + tmp.getLong("long") + ", equal := " + (tmp.getLong("long") == 1368L));
				LogHelper.Log("int value := " + tmp.getInt("int") + ", equal := " + (tmp.getInt("int") == 1368));
				// Float and double are compared with ==, so equal reports true only if the codec
				// returns the exact same value.
				LogHelper.Log("float value := " + tmp.getFloat("float") + ", equal := " + (tmp.getFloat("float") == 1368.68F));
				LogHelper.Log("double value := " + tmp.getDouble("double") + ", equal := " + (tmp.getDouble("double") == 1368.68));
				LogHelper.Log("boolean value := " + tmp.getBoolean("boolean") + ", equal := " + tmp.getBoolean("boolean"));
			}
			catch (Exception ex){
				LogHelper.LogException("TestReadBinary", ex);
			}
		}
		
		// Test write and read object
		{
			// Set wraps each value under field "v", and Get unwraps that field, so these keys must
			// be read with Get rather than GetRaw.
			dbKeyValue.Set("test_set_obj_long", new Long(1368));
			dbKeyValue.Set("test_set_obj_int", new Integer(1368));
			dbKeyValue.Set("test_set_obj_float", new Float(1368.68F));
			dbKeyValue.Set("test_set_obj_double", new Double(1368.68));
			dbKeyValue.Set("test_set_obj_boolean", new Boolean(true));
			dbKeyValue.Set("test_set_obj_string", "hello world");
			
			try{
				Object obj = dbKeyValue.Get("test_set_obj_long");
				LogHelper.Log("obj long := " + obj + ", equal := " + (((Long)obj).longValue() == 1368L));
				
				obj = dbKeyValue.Get("test_set_obj_int");
				LogHelper.Log("obj int := " + obj + ", equal := " + (((Integer)obj).intValue() == 1368));
				
				obj = dbKeyValue.Get("test_set_obj_float");
				LogHelper.Log("obj float := " + obj + ", equal := " + (((Float)obj).floatValue() == 1368.68F));
				
				obj = dbKeyValue.Get("test_set_obj_double");
				LogHelper.Log("obj double := " + obj + ", equal := " + (((Double)obj).doubleValue() == 1368.68));
				
				obj = dbKeyValue.Get("test_set_obj_boolean");
				// The test expects a stored Boolean to come back from Get as a Byte, with 1
				// meaning true.
				LogHelper.Log("obj boolean := " + (((Byte)obj).byteValue() == 1) + ", equal := " + (((Byte)obj).byteValue() == 1));
				
				obj = dbKeyValue.Get("test_set_obj_string");
				LogHelper.Log("obj string := " + obj + ", equal := " + ((String)obj).equalsIgnoreCase("hello world"));
			}
			catch (Exception ex){
				LogHelper.LogException("TestReadObj", ex);
			}
		}
		
		// Test add binary and object
		{
			// The timestamp suffix gives a key that did not exist before, so the first add should
			// report true and the repeated add false.
			String id = "test_add_binary_" + System.currentTimeMillis();
			
			FBEncrypt fbEncrypt = new FBEncrypt();
			fbEncrypt.addString("string", "hello world");
			
			boolean ret = dbKeyValue.AddRaw(id, fbEncrypt.toByteArray());
			LogHelper.Log("write binary 1st := " + ret);
			ret = dbKeyValue.AddRaw(id, fbEncrypt.toByteArray());
			LogHelper.Log("write binary 2nd := " + ret);
			
			id = "test_add_object_" + System.currentTimeMillis();
			ret = dbKeyValue.Add(id, "hello world");
			LogHelper.Log("write object 1st := " + ret);
			ret = dbKeyValue.Add(id, "hello world");
			LogHelper.Log("write object 2nd := " + ret);
		}
		
		// Test write speed
		{
			try{
				// Each pair of timings uses the same 100 or 500 keys, so later runs overwrite the
				// keys that earlier runs wrote.
				LogHelper.Log("write speed 100 time 1st := " + writeSpeed(100, dbKeyValue));
				LogHelper.Log("write speed 100 time 2nd := " + writeSpeed(100, dbKeyValue));
				LogHelper.Log("write speed 100 time 3rd := " + writeSpeed(100, dbKeyValue));
				
				LogHelper.Log("write speed 500 time 1st := " + writeSpeed(500, dbKeyValue));
				LogHelper.Log("write speed 500 time 2nd := " + writeSpeed(500, dbKeyValue));
				LogHelper.Log("write speed 500 time 3rd := " + writeSpeed(500, dbKeyValue));
			}
			catch (Exception ex){
				LogHelper.LogException("test write speed", ex);
			}
		}
		
		// Test read speed
		{
			try{
				LogHelper.Log("read speed 100 time 1st := " + readSpeed(100, dbKeyValue));
				LogHelper.Log("read speed 100 time 2nd := " + readSpeed(100, dbKeyValue));
				LogHelper.Log("read speed 100 time 3rd := " + readSpeed(100, dbKeyValue));
				
				LogHelper.Log("read speed 500 time 1st := " + readSpeed(500, dbKeyValue));
				LogHelper.Log("read speed 500 time 2nd := " + readSpeed(500, dbKeyValue));
				LogHelper.Log("read speed 500 time 3rd := " + readSpeed(500, dbKeyValue));
			}
			catch (Exception ex){
				LogHelper.LogException("test write read", ex);
			}
		}
		
		// Test read multi speed
		{
			try{
				LogHelper.Log("read multi speed 100 time 1st := " + readSpeedMulti(100, dbKeyValue));
				LogHelper.Log("read multi speed 100 time 2nd := " + readSpeedMulti(100, dbKeyValue));
				LogHelper.Log("read multi speed 100 time 3rd := " + readSpeedMulti(100, dbKeyValue));
				
				LogHelper.Log("read multi speed 500 time 1st := " + readSpeedMulti(500, dbKeyValue));
				LogHelper.Log("read multi speed 500 time 2nd := " + readSpeedMulti(500, dbKeyValue));
				LogHelper.Log("read multi speed 500 time 3rd := " + readSpeedMulti(500, dbKeyValue));
			}
			catch (Exception ex){
				LogHelper.LogException("test write read", ex);
			}
		}

		LogHelper.Log("TestGAEDataStore... all test completed");
	}
	
	/**
	 * 
	 * @return in millis
	 */
	public static double writeSpeed(int time, DBKeyValue conn){
		// create param
		List<String> id_set = new ArrayList<String>();
		// For time = 3 the keys are test_speed_0, test_speed_1 and test_speed_2. readSpeed and
		// readSpeedMulti build the same names.
		for (int i = 0; i < time; i++) id_set.add("test_speed_" + i);
		
		// write
		double timeSpeed = 0;
		// Only the Set call is inside the timed span, so building the key list is not counted. A
		// call shorter than the clock's millisecond resolution adds 0.
		for (String id : id_set){
			long st = System.currentTimeMillis();
			conn.Set(id, System.currentTimeMillis());
			long timeDiff = System.currentTimeMillis() - st;
			timeSpeed += timeDiff;
		}
		return timeSpeed;
	}
	
	/**
	 * 
	 * @return in millis
	 */
	public static double readSpeed(int time, DBKeyValue conn) throws Exception{
		// create param
		List<String> id_set = new ArrayList<String>();
		// Reads the keys left by writeSpeed; with a smaller time than the last write, only the
		// first keys are read.
		for (int i = 0; i < time; i++) id_set.add("test_speed_" + i);
        
        // read
		double timeSpeed = 0;
		for (String id : id_set){
			long st = System.currentTimeMillis();
			conn.Get(id);
			long timeDiff = System.currentTimeMillis() - st;
			timeSpeed += timeDiff;
		}
		return timeSpeed;
	}
	
	/**
	 * 
	 * @return in millis
	 */
	public static double readSpeedMulti(int time, DBKeyValue conn) throws Exception{
		// create param
		List<String> id_set = new ArrayList<String>();
		for (int i = 0; i < time; i++) id_set.add("test_speed_" + i);
        
        // read
		long st = System.currentTimeMillis();
		// One batched call fetches all keys, so the result is a single elapsed span rather than a
		// sum of per-key spans.
		conn.GetMulti(id_set);
		return System.currentTimeMillis() - st;
	}
}
