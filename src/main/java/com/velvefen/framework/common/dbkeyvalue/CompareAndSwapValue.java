package com.velvefen.framework.common.dbkeyvalue;

/**
 * A value read together with its compare-and-swap id. No store here supports it.
 */
public class CompareAndSwapValue<T> {

}
