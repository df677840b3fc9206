// Stand-in for afinal's FinalDb (a small SQLite ORM not served by any registry), written from how
// the app calls it: create, save, findAll, delete, update on plain entity classes. One table per
// class (named after the class), one column per field, the field "id" as the key (an int or long
// id is assigned by SQLite on save). Data lives in the app's database "afinal.db".
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {

    private static final String TAG = "FinalDb";
    private static final String DB_NAME = "afinal.db";
    private static final String ID = "id";

    private static final Map<String, FinalDb> INSTANCES = new HashMap<>();

    private final SQLiteDatabase mDb;
    private final Set<String> mTables = new HashSet<>();

    private FinalDb(Context context) {
        mDb = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * One instance per database file.
     */
    public static synchronized FinalDb create(Context context) {
        String path = context.getDatabasePath(DB_NAME).getAbsolutePath();
        FinalDb db = INSTANCES.get(path);
        if (db == null || !db.mDb.isOpen()) {
            db = new FinalDb(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            INSTANCES.put(path, db);
        }
        return db;
    }

    /**
     * Inserts the entity; a numeric id of 0 is replaced by the one SQLite assigns.
     */
    public synchronized void save(Object entity) {
        Class<?> clazz = entity.getClass();
        checkTable(clazz);
        ContentValues values = new ContentValues();
        Field idField = null;
        for (Field field : columns(clazz)) {
            if (field.getName().equals(ID)) {
                idField = field;
                if (isNumericId(field) && ((Number) get(field, entity)).longValue() == 0) {
                    continue;
                }
            }
            put(values, field, entity);
        }
        // This stub writes the new row id back into the entity on every save; afinal's save leaves
        // the entity's id as it is, and its saveBindId is the call that assigns it.
        long rowId = mDb.insert(table(clazz), null, values);
        if (idField != null && rowId != -1 && isNumericId(idField)) {
            try {
                if (idField.getType() == int.class || idField.getType() == Integer.class) {
                    idField.set(entity, (int) rowId);
                } else {
                    idField.set(entity, rowId);
                }
            } catch (IllegalAccessException e) {
                Log.d(TAG, "id not set: " + e);
            }
        }
    }

    /**
     * Writes every field of the entity into the row with its id.
     */
    public synchronized void update(Object entity) {
        Class<?> clazz = entity.getClass();
        checkTable(clazz);
        ContentValues values = new ContentValues();
        Field idField = null;
        for (Field field : columns(clazz)) {
            if (field.getName().equals(ID)) {
                idField = field;
            } else {
                put(values, field, entity);
            }
        }
        if (idField == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no id field");
        }
        mDb.update(table(clazz), values, ID + " = ?", new String[]{String.valueOf(get(idField, entity))});
    }

    /**
     * Deletes the row with the entity's id.
     */
    public synchronized void delete(Object entity) {
        Class<?> clazz = entity.getClass();
        checkTable(clazz);
        Field idField = idField(clazz);
        if (idField == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no id field");
        }
        mDb.delete(table(clazz), ID + " = ?", new String[]{String.valueOf(get(idField, entity))});
    }

    /**
     * Every row of the class's table, in the order of their ids.
     */
    public synchronized <T> List<T> findAll(Class<T> clazz) {
        checkTable(clazz);
        List<T> list = new ArrayList<>();
        List<Field> fields = columns(clazz);
        Cursor cursor = mDb.query(table(clazz), null, null, null, null, null, idField(clazz) != null ? ID : null);
        try {
            while (cursor.moveToNext()) {
                T entity = newInstance(clazz);
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        read(cursor, index, field, entity);
                    }
                }
                list.add(entity);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // ----------------------------------------------------------------------------------------

    private static String table(Class<?> clazz) {
        return clazz.getName().replace('.', '_').replace('$', '_');
    }

    private void checkTable(Class<?> clazz) {
        String table = table(clazz);
        if (mTables.contains(table)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        List<Field> fields = columns(clazz);
        boolean first = true;
        for (Field field : fields) {
            if (!first) sql.append(", ");
            first = false;
            sql.append(field.getName()).append(' ').append(sqlType(field.getType()));
            if (field.getName().equals(ID)) {
                sql.append(isNumericId(field) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
        }
        sql.append(')');
        mDb.execSQL(sql.toString());
        // columns added to the class after its table was made
        Set<String> existing = new HashSet<>();
        Cursor cursor = mDb.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        for (Field field : fields) {
            if (!existing.contains(field.getName())) {
                mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + field.getName() + " " + sqlType(field.getType()));
            }
        }
        mTables.add(table);
    }

    private static List<Field> columns(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || sqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }

    private static Field idField(Class<?> clazz) {
        for (Field field : columns(clazz)) {
            if (field.getName().equals(ID)) {
                return field;
            }
        }
        return null;
    }

    private static boolean isNumericId(Field field) {
        Class<?> type = field.getType();
        return type == int.class || type == Integer.class || type == long.class || type == Long.class;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || type == Date.class) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == String.class || type == char.class || type == Character.class) {
            return "TEXT";
        }
        return null;
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, Field field, Object entity) {
        String name = field.getName();
        Object value = get(field, entity);
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof Date) {
            values.put(name, ((Date) value).getTime());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(name, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(name, ((Number) value).longValue());
        } else {
            values.put(name, value.toString());
        }
    }

    private static void read(Cursor cursor, int index, Field field, Object entity) {
        Class<?> type = field.getType();
        try {
            if (type == int.class || type == Integer.class) {
                field.set(entity, cursor.getInt(index));
            } else if (type == long.class || type == Long.class) {
                field.set(entity, cursor.getLong(index));
            } else if (type == short.class || type == Short.class) {
                field.set(entity, cursor.getShort(index));
            } else if (type == byte.class || type == Byte.class) {
                field.set(entity, (byte) cursor.getInt(index));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(entity, cursor.getInt(index) != 0);
            } else if (type == Date.class) {
                field.set(entity, new Date(cursor.getLong(index)));
            } else if (type == float.class || type == Float.class) {
                field.set(entity, cursor.getFloat(index));
            } else if (type == double.class || type == Double.class) {
                field.set(entity, cursor.getDouble(index));
            } else if (type == char.class || type == Character.class) {
                String s = cursor.getString(index);
                if (!s.isEmpty()) field.set(entity, s.charAt(0));
            } else {
                field.set(entity, cursor.getString(index));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a constructor without arguments", e);
        }
    }
}
