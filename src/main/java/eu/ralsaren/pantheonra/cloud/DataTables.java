/*
 * Keeps an ordered list of dataset table descriptors and finds or removes them by table name. Each
 * descriptor pairs a table name with an entity class and its uid column.
 */
package eu.ralsaren.pantheonra.cloud;

import eu.ralsaren.pantheonra.entity.IJsonifiable;

import java.util.ArrayList;
import java.util.Iterator;

public class DataTables {

	private ArrayList<DatasetTable> dataList;

	public DataTables() {
		dataList = new ArrayList<DatasetTable>();
	}

	/**
	 * Entries are appended without a duplicate check, so the same name can be added twice.
	 */
	public <E extends IJsonifiable> void addTable(Class<E> type, String table, String uid) {
		DatasetTable<E> dt = new DatasetTable<E>();
		dt.tableName = table;
		dt.type = type;
		dt.uidCol = uid;
		dataList.add(dt);
	}

	/**
	 * Stops after the first match, so a name that was added twice keeps its later entries.
	 */
	public void removeTable(String table) {
		for (Iterator<DatasetTable> i = dataList.iterator(); i.hasNext();) {
			DatasetTable t = i.next();
			if (t.tableName.equals(table)) {
				i.remove();
				break;
			}
		}
	}

	public void removeTable(DatasetTable tableToRemove) {
		dataList.remove(tableToRemove);
	}

	/**
	 * Returns the first descriptor whose name matches, or null for a null name or no match.
	 */
	public DatasetTable hasTable(String name) {
		if (name == null)
			return null;
		for (DatasetTable t : dataList) {
			if (t.tableName.equals(name))
				return t;
		}
		return null;
	}

	public int getCount() {
		return dataList.size();
	}

	public static class DatasetTable<E extends IJsonifiable> {
		public String tableName;
		public Class<E> type;
		public String uidCol;
		@Override
		public String toString() {
			return tableName;
		}

	}
}
