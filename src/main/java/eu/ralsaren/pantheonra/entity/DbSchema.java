/*
 * Builds a table description for one entity class. Columns are appended in the order of the add
 * calls, and at most one id column and one uid column are also tracked in their own fields.
 * newEntity creates instances of the entity class by reflection.
 */
package eu.ralsaren.pantheonra.entity;

import java.util.ArrayList;

public class DbSchema<E extends Entity> {

    public Class<E> entityType;
    public String tableName;
    public ArrayList<DbColumn> columns = new ArrayList<>();
    public DbColumn idColumn;
    public DbColumn uidColumn;


    public DbSchema(Class<E> entity, String tableName) {
        this.entityType = entity;
        this.tableName = tableName;
    }

    /**
     * Throws on a second call. The id column is a mandatory Long primary key and is also appended
     * to columns.
     */
    public void addId(String idColumn) {
        if (this.idColumn != null) throw new RuntimeException("Only one ID column is allowed");
        this.idColumn = new DbColumn(Long.class, idColumn, true, true);
        columns.add(this.idColumn);
    }

    /**
     * Like addId, throws on a second call. The uid column is a String, and its mandatory flag
     * comes from the caller.
     */
    public void addUi(String uiColumn, boolean isMandatory) {
        if (this.uidColumn != null) throw new RuntimeException("Only one ID column is allowed");
        this.uidColumn = new DbColumn(String.class, uiColumn, isMandatory);
        columns.add(this.uidColumn);
    }

    public void add(String column, Class<?> dataType) {
        DbColumn dbColumn = new DbColumn(dataType, column);
        columns.add(dbColumn);
    }

    public void add(String column, Class<?> dataType, boolean isMandatory) {
        DbColumn dbColumn = new DbColumn(dataType, column, isMandatory);
        columns.add(dbColumn);
    }

    /**
     * Foreign-key columns are always Long and never primary keys.
     */
    public void addFk(String fkColumn, boolean isMandatory, DbSchema<?> fkSchema, String fkUidColumn) {
        DbColumn dbColumn = new DbColumn(Long.class, fkColumn, isMandatory, false, fkSchema, fkUidColumn);
        columns.add(dbColumn);
    }

    /**
     * Needs an accessible no-argument constructor on entityType. Both reflection failures print
     * the stack trace and are rethrown as an unchecked RuntimeException.
     */
    public E newEntity() {
        try {
            return entityType.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new RuntimeException("Base._get cannot instantiate entity " + entityType);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException("Base._get cannot instantiate entity access violation " + entityType);
        }
    }

}
