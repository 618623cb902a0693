/*
 * Stand-in for LitePal's org.litepal.tablemanager.Connector (LitePal is not served by any Maven
 * repository). Only the members the app calls. As in LitePal, the database name and version come
 * from assets/litepal.xml (<dbname value=".."/>, <version value=".."/>), and the helper is kept
 * until clearLitePalOpenHelperInstance closes it.
 */
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class Connector {
    private static LitePalOpenHelper mLitePalHelper;

    public synchronized static SQLiteDatabase getDatabase() {
        if (mLitePalHelper == null) {
            Context context = LitePalApplication.getContext();
            String name = null;
            int version = 1;
            try {
                InputStream in = context.getAssets().open("litepal.xml");
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    if (e != XmlPullParser.START_TAG) continue;
                    if ("dbname".equals(parser.getName())) name = parser.getAttributeValue(null, "value") + ".db";
                    if ("version".equals(parser.getName())) version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                }
                in.close();
            } catch (Exception e) {
                throw new RuntimeException("litepal.xml cannot be read", e);
            }
            mLitePalHelper = new LitePalOpenHelper(context, name, version);
        }
        return mLitePalHelper.getWritableDatabase();
    }

    public static void clearLitePalOpenHelperInstance() {
        if (mLitePalHelper != null) {
            mLitePalHelper.close();
            mLitePalHelper = null;
        }
    }
}
