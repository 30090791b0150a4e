/*
 * Holds app-wide shared state: a database handler assigned elsewhere, and a PersistentContext
 * given a supplier.
 */
package com.obnodor.online.obnodor24.core;

import com.obnodor.online.obnodor24.Main;
import com.obnodor.online.obnodor24.common.android.PersistentContext;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;

public class GlobalVariables {
    public static MyDatabaseHandler database;
    public static PersistentContext context = new PersistentContext();

    static {
        // The lambda reads Main.ctx only when it is invoked, not when this class loads.
        context.set(() -> Main.ctx);
    }
}
