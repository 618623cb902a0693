/*
 * Wraps LitePal's Connector to open the database and to discard its cached open-helper instance.
 */
package com.soldelix.gonggong.database;

import org.litepal.tablemanager.Connector;

public class DatabaseUtil {
    public static void initDatabase() {
        Connector.getDatabase();
    }
    public static void closeDatabase() {
        Connector.clearLitePalOpenHelperInstance();
    }
}
