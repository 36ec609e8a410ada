/*
 * Describes one column of a DbSchema: its name, its Java type, and whether it is mandatory, a
 * primary key or a foreign key.
 */
package eu.ralsaren.pantheonra.entity;

public class DbColumn {

    public String   name;
    public Class<?> type;
    public boolean  isMandatory;
    public boolean  isPk;
    public boolean  isFk;
    public DbSchema<?> fkSchema;
    public String   fkUidColumn;

    /**
     * isPk and isFk stay false and the foreign-key fields stay null here. Only the last
     * constructor sets isFk to true.
     */
    public DbColumn(Class<?> type, String name) {
        this.type = type;
        this.name = name;
        this.isMandatory = false;
    }

    public DbColumn(Class<?> type, String name, boolean isMandatory) {
        this.type = type;
        this.name = name;
        this.isMandatory = isMandatory;
    }

    public DbColumn(Class<?> type, String name, boolean isMandatory, boolean isPk) {
        this.type = type;
        this.name = name;
        this.isMandatory = isMandatory;
        this.isPk = isPk;
    }

    /**
     * Always marks the column as a foreign key and records the referenced schema and the
     * fkUidColumn name.
     */
    public DbColumn(Class<?> type, String name, boolean isMandatory, boolean isPk, DbSchema<?> fkSchema, String fkUidColumn) {
        this.type = type;
        this.name = name;
        this.isMandatory = isMandatory;
        this.isPk = isPk;
        this.isFk = true;
        this.fkSchema = fkSchema;
        this.fkUidColumn = fkUidColumn;
    }
}
