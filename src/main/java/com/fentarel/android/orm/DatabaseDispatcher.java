package com.fentarel.android.orm;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stores entities in SQLite by reflection, after the mappings of res/xml/orm.xml: one table per entity class,
 * with the row id in the column "id" (EntityBase.id, -1 until the entity is first saved) and one column per mapped
 * public field. Fields are read and written after their Java type: int, long, double, String, and boolean (kept as 0/1).
 * The version attribute of orm.xml is not read: there is one version of the tables and no upgrade.
 * The methods are synchronized because they are called from several threads.
 */
public class DatabaseDispatcher {

	private final SQLiteDatabase _database;
	private final HashMap<Class<?>, String> _tableNames = new HashMap<Class<?>, String>();
	private final HashMap<Class<?>, ArrayList<ColumnMapping>> _mappings = new HashMap<Class<?>, ArrayList<ColumnMapping>>();

	public DatabaseDispatcher(Context context, XmlResourceParser ormXml) {
		String databaseName = null;
		try {
			ArrayList<ColumnMapping> mappings = null;
			Class<?> entityClass = null;
			for (int event = ormXml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = ormXml.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				if (ormXml.getName().equals("database")) {
					databaseName = ormXml.getAttributeValue(null, "name");
				} else if (ormXml.getName().equals("entity")) {
					entityClass = Class.forName(ormXml.getAttributeValue(null, "className"));
					mappings = new ArrayList<ColumnMapping>();
					_tableNames.put(entityClass, ormXml.getAttributeValue(null, "tableName"));
					_mappings.put(entityClass, mappings);
				} else if (ormXml.getName().equals("mapping")) {
					ColumnMapping mapping = new ColumnMapping();
					mapping.columnName = ormXml.getAttributeValue(null, "columnName");
					mapping.fieldName = ormXml.getAttributeValue(null, "fieldName");
					mapping.dataType = ormXml.getAttributeValue(null, "dataType");
					mapping.hasUnique = "true".equals(ormXml.getAttributeValue(null, "unique"));
					mapping.field = entityClass.getField(mapping.fieldName);
					mappings.add(mapping);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("The ORM mapping can't be read", e);
		} finally {
			ormXml.close();
		}

		_database = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
		for (Class<?> entityClass : _tableNames.keySet()) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(_tableNames.get(entityClass))
					.append(" (").append(EntityBase.ID_COLUMN_NAME).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			for (ColumnMapping mapping : _mappings.get(entityClass)) {
				sql.append(", ").append(mapping.columnName).append(' ').append(mapping.dataType);
				if (mapping.hasUnique)
					sql.append(" UNIQUE");
			}
			_database.execSQL(sql.append(')').toString());
		}
	}

	public synchronized <T> ArrayList<T> getEntities(Class<T> entityClass) {
		return getEntities(entityClass, null);
	}

	/** The entities matching a WHERE clause (null for all); an empty list when none match */
	public synchronized <T> ArrayList<T> getEntities(Class<T> entityClass, String where) {
		return query(entityClass, where, null);
	}

	/** The first entity matching a WHERE clause, null when none match */
	public synchronized <T> T getEntity(Class<T> entityClass, String where) {
		ArrayList<T> entities = query(entityClass, where, "1");
		return entities.isEmpty() ? null : entities.get(0);
	}

	/** The entity with the row id, null when there is none */
	public synchronized <T> T getEntityById(Class<T> entityClass, long id) {
		return getEntity(entityClass, EntityBase.ID_COLUMN_NAME + "=" + id);
	}

	public synchronized long getCount(Class<?> entityClass, String where) {
		String sql = "SELECT COUNT(" + EntityBase.ID_COLUMN_NAME + ") FROM " + tableName(entityClass);
		Cursor cursor = _database.rawQuery(where == null ? sql : sql + " WHERE " + where, null);
		try {
			cursor.moveToFirst();
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Inserts an entity whose id is -1 and writes the new row id into it; otherwise updates the row with the
	 * entity's id, or inserts the entity with that id when there is no such row
	 */
	public synchronized void save(EntityBase entity) {
		String table = tableName(entity.getClass());
		ContentValues values = new ContentValues();
		try {
			for (ColumnMapping mapping : _mappings.get(entity.getClass()))
				putValue(values, mapping, entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		if (entity.id != -1) {
			if (_database.update(table, values, EntityBase.ID_COLUMN_NAME + "=" + entity.id, null) > 0)
				return;
			values.put(EntityBase.ID_COLUMN_NAME, entity.id);
		}
		entity.id = (int) _database.insertOrThrow(table, null, values);
	}

	public synchronized void delete(EntityBase entity) {
		_database.delete(tableName(entity.getClass()), EntityBase.ID_COLUMN_NAME + "=" + entity.id, null);
	}

	public synchronized void delete(Class<?> entityClass, String where) {
		_database.delete(tableName(entityClass), where, null);
	}

	public synchronized void execSql(String sql) {
		_database.execSQL(sql);
	}

	private String tableName(Class<?> entityClass) {
		String table = _tableNames.get(entityClass);
		if (table == null)
			throw new IllegalArgumentException(entityClass.getName() + " is not mapped in orm.xml");
		return table;
	}

	private <T> ArrayList<T> query(Class<T> entityClass, String where, String limit) {
		Cursor cursor = _database.query(tableName(entityClass), null, where, null, null, null, null, limit);
		try {
			ArrayList<T> entities = new ArrayList<T>();
			while (cursor.moveToNext()) {
				T entity = entityClass.getConstructor().newInstance();
				((EntityBase) entity).id = cursor.getInt(cursor.getColumnIndexOrThrow(EntityBase.ID_COLUMN_NAME));
				for (ColumnMapping mapping : _mappings.get(entityClass))
					setField(entity, mapping, cursor, cursor.getColumnIndexOrThrow(mapping.columnName));
				entities.add(entity);
			}
			return entities;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Can't make a " + entityClass.getName(), e);
		} finally {
			cursor.close();
		}
	}

	private static void putValue(ContentValues values, ColumnMapping mapping, Object entity) throws IllegalAccessException {
		Field field = mapping.field;
		Class<?> type = field.getType();
		if (type == int.class)
			values.put(mapping.columnName, field.getInt(entity));
		else if (type == long.class)
			values.put(mapping.columnName, field.getLong(entity));
		else if (type == double.class)
			values.put(mapping.columnName, field.getDouble(entity));
		else if (type == boolean.class)
			values.put(mapping.columnName, field.getBoolean(entity) ? 1 : 0);
		else if (type == String.class)
			values.put(mapping.columnName, (String) field.get(entity));
		else
			throw new IllegalArgumentException("Field type not supported: " + field);
	}

	private static void setField(Object entity, ColumnMapping mapping, Cursor cursor, int column)
			throws IllegalAccessException {
		Field field = mapping.field;
		Class<?> type = field.getType();
		if (type == int.class)
			field.setInt(entity, cursor.getInt(column));
		else if (type == long.class)
			field.setLong(entity, cursor.getLong(column));
		else if (type == double.class)
			field.setDouble(entity, cursor.getDouble(column));
		else if (type == boolean.class)
			field.setBoolean(entity, cursor.getInt(column) != 0);
		else if (type == String.class)
			field.set(entity, cursor.getString(column));
		else
			throw new IllegalArgumentException("Field type not supported: " + field);
	}
}
