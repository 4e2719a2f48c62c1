/*
 * Carries one model class's database settings: database name, version, class name, cascade flag
 * and mapped class names. create copies name, version and class names from ConfigProvider's
 * ConfigBean. Cascade is never set there, so it stays false. getClassNames ensures the list is
 * never empty by supplying the Table_Schema entry.
 */
package data.db;

import java.util.ArrayList;
import java.util.List;

public class DbConfig {

    private String dbName;
    private int version;
    private String className;
    private boolean cascade = false;
    private List<String> classNames;

    public DbConfig(String className, int version) {
        this.className = className;
        this.version = version;
    }

    public static DbConfig create(String className) {
        ConfigBean config = ConfigProvider.getConfigBean();
        DbConfig dbConfig = new DbConfig(className, config.getVersion());
        dbConfig.setDbName(config.getDbName());
        dbConfig.setClassNames(config.getClassNames());
        return dbConfig;
    }

    public String getClassName() {
        return this.className;
    }

    public String getDbName() {
        return this.dbName;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean isCascade() {
        return this.cascade;
    }

    public void setClassNames(List<String> classNames) {
        this.classNames = classNames;
    }

    public void setCascade(boolean cascade) {
        this.cascade = cascade;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * A null list is replaced by a new one. An empty list is filled in place, which mutates any
     * list shared through setClassNames. A non-empty list is returned without the schema entry.
     */
    public List<String> getClassNames() {
        if (classNames == null) {
            classNames = new ArrayList<>();
            classNames.add("org.litepal.model.Table_Schema");
        } else if (classNames.isEmpty()) {
            classNames.add("org.litepal.model.Table_Schema");
        }
        return classNames;
    }

    /**
     * Adds through getClassNames, so a null list then addClassName("A") gives [Table_Schema, A].
     */
    public void addClassName(String className) {
        getClassNames().add(className);
    }
}
