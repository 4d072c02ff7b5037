/*
 * Exercises a GAEDataStore through the DBKeyValue interface as a console program, logging each
 * result instead of asserting it. runAllTest connects once, then runs fixed checks in order: a raw
 * round trip of one FBEncrypt record, typed Set/Get round trips, insert-only AddRaw and Add each
 * called twice on a fresh key, and timing runs. The timing helpers share the key names
 * test_speed_0 upward, so the read timings depend on writeSpeed having written those keys first.
 * Each section catches its own exceptions, so a failure is logged and the next section still runs.
 */
package com.velvefen.db;

import com.velvefen.db.gaedatastore.GAEDataStore;
import com.velvefen.framework.codec.FBEncrypt;
import com.velvefen.framework.common.dbkeyvalue.DBKeyValue;
import com.velvefen.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class TestGAEDataStore {

    public static void main(String[] args) {
        runAllTest();
    }

    public static void runAllTest() {

        LogHelper.Log("\n\nTestGAEDataStore... start run all test");

        // The boolean from Connect is ignored, so every section below runs whether or not the
        // connection check passed.
        DBKeyValue gae_dbkv = new GAEDataStore();
        gae_dbkv.Connect();

        //
        // Test SetRaw & GetRaw
        //
        FBEncrypt fbe = new FBEncrypt();
        // Six named fields of different types go into one FBEncrypt record, which toByteArray
        // turns into the single blob that SetRaw stores.
        fbe.addString("string", "hello world");
        fbe.addLong("long", new Long(1368));
        fbe.addInt("int", new Integer(1368));
        // new Float(1368.68) narrows the double literal to float, the same rounding as the
        // 1368.68f literal it is compared with later, so the exact == test is expected to hold.
        fbe.addFloat("float", new Float(1368.68));
        fbe.addDouble("double", new Double(1368.68));
        fbe.addBoolean("boolean", new Boolean(true));
        gae_dbkv.SetRaw("test_set_binary", fbe.toByteArray());

        try {
            byte[] raw = gae_dbkv.GetRaw("test_set_binary");
            FBEncrypt dfbe = new FBEncrypt();
            // Decoding into a fresh instance checks that the stored bytes alone carry every field
            // and its type.
            dfbe.decode(raw);
            LogHelper.Log("string value := " + dfbe.getString("string") + ", equal := " + dfbe.getString("string").equals("hello world"));
            LogHelper.Log("long value := " + dfbe.getLong("long") + ", equal := " + (dfbe.getLong("long") == 1368));
            LogHelper.Log("int value := " + dfbe.getInt("int") + ", equal := " + (dfbe.getInt("int") == 1368));
            LogHelper.Log("float value := " + dfbe.getFloat("float") + ", equal := " + (dfbe.getFloat("float") == 1368.68f));
            LogHelper.Log("double value := " + dfbe.getDouble("double") + ", equal := " + (dfbe.getDouble("double") == 1368.68d));
            // Here the equal part just repeats the decoded value, since true is the expected
            // value.
            LogHelper.Log("boolean value := " + dfbe.getBoolean("boolean") + ", equal := " + dfbe.getBoolean("boolean"));
        } catch (Exception ex) {
            LogHelper.LogException("TestReadBinary", ex);
        }

        //
        // Test internal object read/write
        //
        gae_dbkv.Set("test_set_obj_long", new Long(1368));
        // Set picks the encoding from the value's runtime type, and each Get below casts the
        // result back to the type written, so a type mismatch surfaces as a ClassCastException
        // logged by the handler.
        gae_dbkv.Set("test_set_obj_int", new Integer(1368));
        gae_dbkv.Set("test_set_obj_float", new Float(1368.68));
        gae_dbkv.Set("test_set_obj_double", new Double(1368.68));
        gae_dbkv.Set("test_set_obj_boolean", new Boolean(true));
        gae_dbkv.Set("test_set_obj_string", "hello world");

        try {
            Object obj_value = gae_dbkv.Get("test_set_obj_long");
            LogHelper.Log("obj long := " + obj_value + ", equal := " + (((Long) obj_value).longValue() == 1368L));
            obj_value = gae_dbkv.Get("test_set_obj_int");
            LogHelper.Log("obj int := " + obj_value + ", equal := " + (((Integer) obj_value).intValue() == 1368));
            obj_value = gae_dbkv.Get("test_set_obj_float");
            LogHelper.Log("obj float := " + obj_value + ", equal := " + (((Float) obj_value).floatValue() == 1368.68f));
            obj_value = gae_dbkv.Get("test_set_obj_double");
            LogHelper.Log("obj double := " + obj_value + ", equal := " + (((Double) obj_value).doubleValue() == 1368.68d));
            obj_value = gae_dbkv.Get("test_set_obj_boolean");
            // Boolean is the one type not read back as written: this cast expects the decoded
            // value to be a Byte and treats 1 as true.
            LogHelper.Log("obj boolean := " + (((Byte) obj_value).byteValue() == 1) + ", equal := " + (((Byte) obj_value).byteValue() == 1));
            obj_value = gae_dbkv.Get("test_set_obj_string");
            LogHelper.Log("obj string := " + obj_value + ", equal := " + ((String) obj_value).equalsIgnoreCase("hello world"));
        } catch (Exception ex) {
            LogHelper.LogException("TestReadObj", ex);
        }

        //
        // test AddRaw (avoid overwrite) ... VERY IMPORTANT !
        //	
        String k_add_binary = "test_add_binary_" + System.currentTimeMillis();	//give UniqueKey, since test only
        FBEncrypt fbe_add_binary = new FBEncrypt();
        fbe_add_binary.addString("string", "hello world");

        boolean isSuccess;

        isSuccess = gae_dbkv.AddRaw(k_add_binary, fbe_add_binary.toByteArray());
        LogHelper.Log("write binary 1st := " + isSuccess);
        // AddRaw only inserts, so this second call on the same key is expected to log false;
        // GAEDataStore returns that false without logging an exception.
        isSuccess = gae_dbkv.AddRaw(k_add_binary, fbe_add_binary.toByteArray());	//write again, should fail (exists)
        LogHelper.Log("write binary 2nd := " + isSuccess);

        //
        // test Add (avoid overwrite) ... VERY IMPORTANT !
        //	
        String k_add_object = "test_add_object_" + System.currentTimeMillis();	//give UniqueKey, since test only
        String v_add_object = "hello world";

        isSuccess = gae_dbkv.Add(k_add_object, v_add_object);
        LogHelper.Log("write object 1st := " + isSuccess);
        // Add encodes the string and delegates to AddRaw, so this repeat meets the same
        // insert-only rule and is expected to log false.
        isSuccess = gae_dbkv.Add(k_add_object, v_add_object);	//write again, should fail (exists)
        LogHelper.Log("write object 2nd := " + isSuccess);

        //
        // Write Speed (VERY IMPORTANT !)
        //		
        try {
            // writeSpeed overwrites keys test_speed_0 up to test_speed_n-1 with Set, so repeated
            // runs reuse the same keys, and the 500-call runs cover every key the later 500-call
            // reads ask for.
            LogHelper.Log("write speed 100 time 1st := " + writeSpeed(100, gae_dbkv));
            LogHelper.Log("write speed 100 time 2nd := " + writeSpeed(100, gae_dbkv));
            LogHelper.Log("write speed 100 time 3rd := " + writeSpeed(100, gae_dbkv));
            LogHelper.Log("write speed 500 time 1st := " + writeSpeed(500, gae_dbkv));
            LogHelper.Log("write speed 500 time 2nd := " + writeSpeed(500, gae_dbkv));
            LogHelper.Log("write speed 500 time 3rd := " + writeSpeed(500, gae_dbkv));
        } catch (Exception ex) {
            LogHelper.LogException("test write speed", ex);
        }

        //
        // Read Speed (VERY IMPORTANT !)
        //
        try {
            // These reads rely on the write section having stored the test_speed keys; an
            // unwritten key is still timed, since Get returns null for a missing entity.
            LogHelper.Log("read speed 100 time 1st := " + readSpeed(100, gae_dbkv));
            LogHelper.Log("read speed 100 time 2nd := " + readSpeed(100, gae_dbkv));
            LogHelper.Log("read speed 100 time 3rd := " + readSpeed(100, gae_dbkv));
            LogHelper.Log("read speed 500 time 1st := " + readSpeed(500, gae_dbkv));
            LogHelper.Log("read speed 500 time 2nd := " + readSpeed(500, gae_dbkv));
            LogHelper.Log("read speed 500 time 3rd := " + readSpeed(500, gae_dbkv));
        } catch (Exception ex) {
            LogHelper.LogException("test write read", ex);
        }

        //
        // Multi Read Speed (VERY IMPORTANT !)
        //
        try {
            // readSpeedMulti times one batched GetMulti for all keys, so these figures compare
            // against the per-key sums from readSpeed at the same count.
            LogHelper.Log("read multi speed 100 time 1st := " + readSpeedMulti(100, gae_dbkv));
            LogHelper.Log("read multi speed 100 time 2nd := " + readSpeedMulti(100, gae_dbkv));
            LogHelper.Log("read multi speed 100 time 3rd := " + readSpeedMulti(100, gae_dbkv));
            LogHelper.Log("read multi speed 500 time 1st := " + readSpeedMulti(500, gae_dbkv));
            LogHelper.Log("read multi speed 500 time 2nd := " + readSpeedMulti(500, gae_dbkv));
            LogHelper.Log("read multi speed 500 time 3rd := " + readSpeedMulti(500, gae_dbkv));
        } catch (Exception ex) {
            LogHelper.LogException("test write read", ex);
        }

        LogHelper.Log("TestGAEDataStore... all test completed");

    }

    /**
     * Returns the sum of per-call wall-clock times in milliseconds for api_times Set calls, one
     * per key; building the key list is outside the timed span. Each interval is whole
     * milliseconds, so calls faster than 1 ms add 0; e.g. 100 calls of about 12 ms sum to about
     * 1200. An api_times of 0 or less returns 0.
     */
    public static double writeSpeed(int api_times, DBKeyValue dbkv) {
        List<String> keyList = new ArrayList<String>();
        for (int i = 0; i < api_times; i++) {
            keyList.add("test_speed_" + i);
        }
        long start;
        long elapsed;
        double elapsedTotal = 0;
        for (String key : keyList) {
            start = System.currentTimeMillis();

            // The current time is a long that autoboxes to Long, so Set encodes it with addLong.
            dbkv.Set(key, System.currentTimeMillis());

            elapsed = System.currentTimeMillis() - start;
            elapsedTotal += elapsed;
        }

        return elapsedTotal;	//in ms
    }

    /**
     * Same timing scheme as writeSpeed but with Get; decoded values are discarded and only elapsed
     * time counts.
     */
    public static double readSpeed(int api_times, DBKeyValue dbkv) throws Exception {
        List<String> keyList = new ArrayList<String>();
        for (int i = 0; i < api_times; i++) {
            keyList.add("test_speed_" + i);
        }
        long start;
        long elapsed;
        double elapsedTotal = 0;
        for (String key : keyList) {
            start = System.currentTimeMillis();

            dbkv.Get(key);

            elapsed = System.currentTimeMillis() - start;
            elapsedTotal += elapsed;
        }

        return elapsedTotal;	//in ms
    }

    /**
     * Times one GetMulti call for all api_times keys as a single interval, so the result is one
     * measurement rather than a sum; the long elapsed is widened to double on return.
     */
    public static double readSpeedMulti(int api_times, DBKeyValue dbkv) throws Exception {
        List<String> keyList = new ArrayList<String>();
        for (int i = 0; i < api_times; i++) {
            keyList.add("test_speed_" + i);
        }
        long start;
        long elapsed;

        start = System.currentTimeMillis();

        dbkv.GetMulti(keyList);

        elapsed = System.currentTimeMillis() - start;

        return elapsed;	//in ms
    }

}
