/*
 * Declares an empty public class with no fields or methods.
 */
package com.velvefen.db;

public class App {

}
