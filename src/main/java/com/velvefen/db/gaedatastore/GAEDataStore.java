/*
 * Implements the DBKeyValue interface on Google Cloud Datastore, storing each key as one entity
 * whose single unindexed blob property, bytes, holds the value. Connect must run first: it creates
 * the Datastore client and the KeyFactory, with kind and namespace taken from the inherited config
 * map, and every read, write and delete builds its key from that factory. Typed values go through
 * Set or Add, which wrap them with FBEncode under field v and pass the bytes to SetRaw (upsert) or
 * AddRaw (insert only); Get and GetMulti undo that with FBDecode, while the Raw variants pass
 * bytes through. Expiry, compare-and-swap, counters, replace, stats and disconnect all throw
 * UnsupportedOperationException.
 */
package com.velvefen.db.gaedatastore;

import com.google.cloud.datastore.Blob;
import com.google.cloud.datastore.BlobValue;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreException;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Entity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.KeyFactory;
import com.velvefen.framework.codec.FBDecode;
import com.velvefen.framework.codec.FBEncode;
import com.velvefen.framework.common.dbkeyvalue.CompareAndSwapValue;
import com.velvefen.framework.common.dbkeyvalue.DBKeyValue;
import com.velvefen.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GAEDataStore extends DBKeyValue {
    /**
     * Both fields stay null until Connect builds them; before that, methods with a catch-all log
     * the resulting exception and return their failure value, while Delete throws it to the
     * caller.
     */
    private Datastore datastore;
    private KeyFactory keyFactory;

    /**
     * Accepts any configuration map, including null, without reading it; Connect supplies defaults
     * for the two keys it uses.
     */
    public boolean ValidateConfigs(HashMap<String, Object> Configs) {
        return true;
    }

    @Override
    public boolean Connect() {
        try {
            // The client takes its project and credentials from the environment defaults resolved
            // by the Datastore library.
            datastore = DatastoreOptions.getDefaultInstance().getService();

            String kind = "datastore";	//default kind
            // Each setting falls back to its default when the config map is null or lacks the key;
            // a present value that is not a String makes the cast throw, and Connect returns
            // false.
            if (m_Configs != null && m_Configs.containsKey("datastore_kind")) {
                kind = (String) m_Configs.get("datastore_kind");
            }
            String ns = "all";	//default namespace
            if (m_Configs != null && m_Configs.containsKey("datastore_namespace")) {
                ns = (String) m_Configs.get("datastore_namespace");
            }

            // All keys made from this factory share one kind and namespace, so two instances
            // configured alike read and write the same entities.
            keyFactory = datastore.newKeyFactory().setKind(kind).setNamespace(ns);

            // Test connection
            String testVal = "GoogleDataStoreTestValue_" + System.currentTimeMillis();
            String testKey = "test_connect";
            if (Set(testKey, testVal) == false) {
                LogHelper.Log("Connect to GAE Datastore : write failed!");
                return false;
            }

            String returnStr = (String) Get(testKey);

            boolean ret = returnStr.equals(testVal);
            LogHelper.Log("Connect to GAE Datastore : " + ret);
            return ret;

        } catch (Exception ex) {
            LogHelper.LogException("Connect", ex);
            LogHelper.Log("Err! Failed to connect to GAE Datastore");
        }

        return false;
    }

    public boolean Connect(String server_address) {

        // Parameter is ignored
        return Connect();
    }

    /**
     * Like every other unsupported member below, this throws UnsupportedOperationException on each
     * call and never touches the store.
     */
    @Deprecated
    public void Disconnect() {
        throw new UnsupportedOperationException("Data Store does not support Disconnect");
    }

    @Override
    public byte[] GetRaw(String key) throws Exception {
        try {
            // A missing entity, a missing bytes property and any logged exception all give null,
            // so null alone cannot tell absence from failure.
            Key k = keyFactory.newKey(key);

            Entity entity = datastore.get(k);
            if (entity == null) {
                return null;
            }
            Blob blob = entity.getBlob("bytes");
            return (blob != null) ? blob.toByteArray() : null;

        } catch (Exception ex) {
            LogHelper.LogException("GetRaw", ex);
        }

        return null;
    }

    @Override
    public Object Get(String key) throws Exception {
        try {
            Key k = keyFactory.newKey(key);

            Entity entity = datastore.get(k);
            if (entity == null) {
                return null;
            }
            Blob blob = entity.getBlob("bytes");
            if (blob == null) {
                return null;
            }

            byte[] bytes = blob.toByteArray();

            // The bytes are read as an FBEncode record and only field v is returned, which is
            // where Set and Add put the value; e.g. Set(k, 1368) stores an int under v and Get(k)
            // returns that decoded field.
            FBDecode decode = new FBDecode(bytes.length);
            decode.decode(bytes);
            return decode.getValue("v");

        } catch (Exception ex) {
            LogHelper.LogException("Get", ex);
        }

        return null;
    }

    @Deprecated
    public CompareAndSwapValue<byte[]> GetRawAndCasId(String Key) throws Exception {
        throw new UnsupportedOperationException("Data Store does not support CompareAndSwapValue");
    }

    @Deprecated
    public CompareAndSwapValue<Object> GetValueAndCasId(String Key) throws Exception {
        throw new UnsupportedOperationException("Data Store does not support CompareAndSwapValue");
    }

    /**
     * Wraps the array as a list view and delegates, so results match the collection form.
     */
    public Map<String, Object> GetMulti(String[] keys) throws Exception {
        return GetMulti(Arrays.asList(keys));
    }

    @Override
    public Map<String, Object> GetMulti(Collection<String> keys) throws Exception {
        // Results are keyed by each entity's key name, so callers look them up with the strings
        // they passed in; an entity without a bytes blob gets no entry.
        Map<String, Object> ret = new HashMap<String, Object>();

        try {
            List<Key> keyList = new ArrayList<Key>();
            for (String key : keys) {
                keyList.add(keyFactory.newKey(key));
            }

            Iterator<Entity> entityIterator = datastore.get(keyList);

            while (entityIterator.hasNext()) {
                Entity entity = entityIterator.next();

                Blob blob = entity.getBlob("bytes");
                if (blob == null) {
                    continue;
                }

                byte[] bytes = blob.toByteArray();

                FBDecode decode = new FBDecode(bytes.length);
                decode.decode(bytes);
                ret.put(entity.getKey().getName(), decode.getValue("v"));
            }

        } catch (Exception ex) {
            // An exception partway through is logged and the entries decoded so far are returned,
            // so the map can be partial.
            LogHelper.LogException("GetMulti", ex);
        }

        return ret;
    }

    /**
     * Same batch lookup as GetMulti but returns stored bytes undecoded; failures are logged under
     * the GetMulti tag.
     */
    public Map<String, byte[]> GetRawMulti(Collection<String> keys) throws Exception {
        Map<String, byte[]> ret = new HashMap<String, byte[]>();

        try {
            List<Key> keyList = new ArrayList<Key>();
            for (String key : keys) {
                keyList.add(keyFactory.newKey(key));
            }

            Iterator<Entity> entityIterator = datastore.get(keyList);

            while (entityIterator.hasNext()) {
                Entity entity = entityIterator.next();

                Blob blob = entity.getBlob("bytes");
                if (blob == null) {
                    continue;
                }

                ret.put(entity.getKey().getName(), blob.toByteArray());
            }

        } catch (Exception ex) {
            LogHelper.LogException("GetMulti", ex);
        }

        return ret;
    }

    /**
     * Insert-only write of a typed value: the instanceof chain picks the matching FBEncode adder
     * so the decoder can restore the type, then AddRaw inserts. A byte[] goes to AddRaw as is,
     * without the v wrapper. Any other type, including null, matches no branch, throws, is logged
     * and gives false.
     */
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
                return AddRaw(key, (byte[]) value);
            } else {
                throw new UnsupportedOperationException("Not support this kind of value");
            }

            return AddRaw(key, encode.toByteArray());

        } catch (Exception ex) {
            LogHelper.LogException("Add", ex);
        }

        return false;
    }

    @Deprecated
    public boolean Add(String Key, Object Value, int ExpireDuration) {
        throw new UnsupportedOperationException("Data Store does not support Add with expire duration.");
    }

    /**
     * datastore.add refuses an existing key, which makes this insert-only; that refusal returns
     * false with no log entry, other failures are logged, and callers see the same false for both.
     */
    @Override
    public boolean AddRaw(String key, byte[] value) {
        try {
            Key entityKey = keyFactory.newKey(key);

            // Excluding the blob from indexes keeps it clear of Datastore's size limit on indexed
            // values.
            Entity entity = Entity.newBuilder(entityKey)
                    .set("bytes", BlobValue.newBuilder(Blob.copyFrom(value)).setExcludeFromIndexes(true).build())
                    .build();
            datastore.add(entity);
            return true;

        } catch (Exception ex) {
            // add fails when the key already exists; any other failure is logged
            if (!(ex instanceof DatastoreException) || !"ALREADY_EXISTS".equals(((DatastoreException) ex).getReason())) {
                LogHelper.LogException("AddRaw", ex);
            }
        }

        return false;
    }

    @Deprecated
    public boolean AddRaw(String Key, byte[] Value, int ExpireDuration) {
        throw new UnsupportedOperationException("Data Store does not support AddRaw with expire duration.");
    }

    /**
     * Same type dispatch and v wrapping as Add, but ending in SetRaw, so an existing entity is
     * replaced instead of rejected; e.g. Set(k, 5L) stores a Long, and a later Set(k, "x")
     * replaces it with a String.
     */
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

            return SetRaw(key, encode.toByteArray());

        } catch (Exception ex) {
            LogHelper.LogException("Set", ex);
        }

        return false;
    }

    @Deprecated
    public boolean Set(String Key, Object Value, int ExpireDuration) {
        throw new UnsupportedOperationException("Data Store does not support Set (Upsert) with expire duration.");
    }

    @Override
    public boolean SetRaw(String key, byte[] value) {
        try {
            Key entityKey = keyFactory.newKey(key);

            Entity entity = Entity.newBuilder(entityKey)
                    .set("bytes", BlobValue.newBuilder(Blob.copyFrom(value)).setExcludeFromIndexes(true).build())
                    .build();
            // put writes the entity whether or not the key exists, replacing the whole previous
            // entity.
            datastore.put(entity);
            return true;

        } catch (Exception ex) {
            LogHelper.LogException("SetRaw", ex);
        }

        return false;
    }

    @Deprecated
    public boolean SetRaw(String Key, byte[] Value, int ExpireDuration) {
        throw new UnsupportedOperationException("Data Store does not support SetRaw (Upsert) with expire duration.");
    }

    @Deprecated
    public boolean CompareAndSwap(String Key, long CasId, Object Value) {
        throw new UnsupportedOperationException("Data Store does not support CompareAndSwap");
    }

    @Deprecated
    public boolean CompareAndSwap(String Key, long CasId, Object Value, int ExpireDuration) {
        throw new UnsupportedOperationException("Data Store does not support CompareAndSwap");
    }

    @Deprecated
    public boolean CompareAndSwapRaw(String Key, long CasId, byte[] Value) {
        throw new UnsupportedOperationException("Data Store does not support CompareAndSwap");
    }

    @Deprecated
    public boolean CompareAndSwapRaw(String Key, long CasId, byte[] Value, int ExpireDuration) {
        throw new UnsupportedOperationException("Data Store does not support CompareAndSwapRaw");
    }

    @Deprecated
    public long Increase(String Key, int num_incre) throws Exception {
        throw new UnsupportedOperationException("Data Store does not support Increase");
    }

    @Deprecated
    public long Increase(String Key, int num_incre, long defaultValue) throws Exception {
        throw new UnsupportedOperationException("Data Store does not support Increase");
    }

    @Deprecated
    public long Increase(String Key, int num_incre, long defaultValue, int ExpireDuration) throws Exception {
        throw new UnsupportedOperationException("Data Store does not support Increase");
    }

    @Deprecated
    public long Decrease(String Key, int num_decre) throws Exception {
        throw new UnsupportedOperationException("Data Store does not support Decrease");
    }

    /**
     * Throws on every call, like the overloads beside it.
     */
    public long Decrease(String Key, int num_decre, long defaultValue) throws Exception {
        throw new UnsupportedOperationException("Data Store does not support Decrease");
    }

    @Deprecated
    public long Decrease(String Key, int num_decre, long defaultValue, int ExpireDuration) throws Exception {
        throw new UnsupportedOperationException("Data Store does not support Decrease");
    }

    @Deprecated
    public boolean Replace(String Key, Object Value, int ExpireDuration) {
        throw new UnsupportedOperationException("Data Store does not support Replace");
    }

    public boolean Delete(String key) {
        // There is no existence check or catch: deleting an absent key still returns true, and an
        // exception from the client propagates to the caller instead of giving false.
        Key entityKey = keyFactory.newKey(key);
        datastore.delete(entityKey);

        return true;	//always return true
    }

    @Deprecated
    public Map<Object, Map<String, String>> GetStats() {
        throw new UnsupportedOperationException("Data Store does not support GetStats");
    }

}
