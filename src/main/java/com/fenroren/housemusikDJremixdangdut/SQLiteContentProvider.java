/*
 * Abstract content provider base that keeps a transaction flag per thread, null on each thread
 * until set.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
