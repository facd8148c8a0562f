/*
 * Abstract ContentProvider base that gives each instance a ThreadLocal Boolean, unset on every
 * thread until it is written.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction;

    public SQLiteContentProvider() {
        this.inTransaction = new ThreadLocal<Boolean>();
    }

}
