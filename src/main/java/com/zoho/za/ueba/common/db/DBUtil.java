/*
 * Static helpers over the persistence layer: they create suffixed copies of table definitions,
 * merge a temp table into its target with a generated UPDATE joined on primary key columns, run
 * single-column updates, check whether tables and columns exist, combine criteria, escape SQL
 * string input and close JDBC resources. The shared lock OBJ makes table creation, dropping and
 * the existence lookups wait for one another. Temp tables are named by appending a suffix, and
 * updateDB pairs target and temp columns by the same primary key names. A native query object is
 * picked once from the active database and then cached in a static field.
 */
package com.zoho.za.ueba.common.db;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.db.queryfetcher.DBNativeQuery;
import com.zoho.za.ueba.client.db.queryfetcher.MsSqlNativeQuery;
import com.zoho.za.ueba.client.db.queryfetcher.PostgresNativeQuery;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.api.querygenerator.QueryGenerator;
import com.zoho.za.ueba.common.api.querygenerator.QueryGeneratorFactory;
import com.zoho.za.ueba.common.db.dbmanager.ChangeDBServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class DBUtil {

    private DBUtil() {
    }
    /**
     * Lock shared by the private createTable, dropTable, isTableExists and isColumnExists, so
     * schema changes and metadata lookups from different threads run one at a time.
     */
    private static final Object OBJ = new Object();
    private static DBNativeQuery nativeQueryInstance=null;
    /**
     * Builds the instance on first call from ChangeDBServer.getActiveDB(); for any value other
     * than "postgres" or "mssql" it returns null, and because the field stays null the lookup is
     * repeated on the next call.
     */
    public static DBNativeQuery getNativeQueryImpl() throws Exception {
        if (nativeQueryInstance == null) {
            String acvtiveDb = ChangeDBServer.getActiveDB();
            if (acvtiveDb.equals("postgres")) {
                nativeQueryInstance = new PostgresNativeQuery();
            } else if (acvtiveDb.equals("mssql")) {
                nativeQueryInstance = new MsSqlNativeQuery();
            }
        }
        return nativeQueryInstance;
    }

    /**
     * Copies columns, primary key and indexes but no foreign keys; tableToSplit is passed as null,
     * which is fine because it is only read when copyFK is true.
     */
    public static void createTableCopy(String tableName, String suffix) {
        createTable(tableName, suffix, null, true, false, null);
    }

    /**
     * Also copies foreign keys; tableToSplit lists the tables whose copies carry the same suffix,
     * so keys between them are pointed at the copies.
     */
    public static void createTableCopy(String tableName, String suffix, List<String> tableToSplit) {
        createTable(tableName, suffix, null, true, true, tableToSplit);
    }

    /**
     * Does nothing if tableName+suffix already exists, even if that table's layout differs from
     * what would be built. Any exception is logged and swallowed, so callers cannot tell whether
     * the copy was created.
     */
    public static void createTable(String tableName, String suffix, List columns, boolean copyIndex, boolean copyFK, List<String> tableToSplit) {
        try {
            String tempTableName = tableName + suffix;
            TableDefinition tempTableDef;
            if (!DBUtil.isTableExists(tempTableName)) {
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                // A null column list means every column of the source table.
                if (columns == null) {
                    columns = tableDef.getColumnNames();
                }
                tempTableDef = new TableDefinition();
                tempTableDef.setTableName(tempTableName);

                // The source must have a primary key; the copy's key keeps only key columns that
                // are in the chosen list, e.g. key (A,B) with columns [A,C] gives key (A).
                PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
                List<String> primaryColumns = primaryKeyDef.getColumnList();
                PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                // Suffixing constraint names keeps them from clashing with the source table's
                // names.
                pkDef.setName(primaryKeyDef.getName() + suffix);

                for (Object column : columns) {
                    ColumnDefinition colDef = tableDef.getColumnDefinitionByName((String) column);
                    ColumnDefinition tempColDef = new ColumnDefinition();
                    tempColDef.setColumnName(colDef.getColumnName());
                    tempColDef.setDescription(colDef.getDescription());
                    tempColDef.setDataType(colDef.getDataType());
                    tempColDef.setMaxLength(colDef.getMaxLength());
                    tempColDef.setNullable(colDef.isNullable());
                    // The copy gets its own generator name, e.g. generator "Gen" with suffix
                    // "_temp" becomes "Gen_temp", so it does not share the source's generator
                    // name.
                    if (colDef.getUniqueValueGeneration() != null) {
                        UniqueValueGeneration uvg = new UniqueValueGeneration();
                        uvg.setGeneratorName(colDef.getUniqueValueGeneration().getGeneratorName() + suffix);
                        uvg.setNameColumn(colDef.getColumnName());
                        tempColDef.setUniqueValueGeneration(uvg);
                    }
                    tempTableDef.addColumnDefinition(tempColDef);

                    String columnName = colDef.getColumnName();
                    if (primaryColumns.contains(columnName)) {
                        pkDef.addColumnName(columnName);
                    }
                }

                pkDef.setTableName(tempTableName);
                tempTableDef.setPrimaryKey(pkDef);

                // Each index is copied with every column name it lists, under the suffixed index
                // name.
                if (copyIndex && tableDef.getIndexes() != null) {
                    for (IndexDefinition idxdef : tableDef.getIndexes()) {
                        IndexDefinition newidxdef = new IndexDefinition();
                        newidxdef.setName(idxdef.getName() + suffix);
                        for (String colName : (List<String>) idxdef.getColumns()) {
                            newidxdef.addColumn(colName);
                        }
                        tempTableDef.addIndex(newidxdef);
                    }
                }

                // tableToSplit must be non-null here, since it is queried for every foreign key.
                if (copyFK) {
                    List fklist = tableDef.getForeignKeyList();

                    for (Object obj : fklist) {
                        ForeignKeyDefinition fkdef = (ForeignKeyDefinition) obj;
                        // Starts from a clone of the source key, then only the name and the master
                        // and slave table names are replaced.
                        ForeignKeyDefinition newfkdef = (ForeignKeyDefinition) fkdef.clone();
                        newfkdef.setName(fkdef.getName() + suffix);
                        // E.g. with suffix "_temp", a master "Parent" listed in tableToSplit
                        // becomes "Parent_temp"; an unlisted master keeps pointing at the original
                        // table.
                        if (tableToSplit.contains(fkdef.getMasterTableName())) {
                            newfkdef.setMasterTableName(fkdef.getMasterTableName() + suffix);
                        } else {
                            newfkdef.setMasterTableName(fkdef.getMasterTableName());
                        }
                        if (tableToSplit.contains(fkdef.getSlaveTableName())) {
                            newfkdef.setSlaveTableName(fkdef.getSlaveTableName() + suffix);
                        } else {
                            newfkdef.setSlaveTableName(fkdef.getSlaveTableName());
                        }

                        tempTableDef.addForeignKey(newfkdef);
                    }
                }

                // The copy is always registered under this module name and created with the
                // "TYPE=MyISAM" option string.
                String moduleName = "Log360Analytics";
                tempTableDef.setModuleName(moduleName);
                createTable(moduleName, tempTableDef, "TYPE=MyISAM");
            }
        } catch (Exception ex) {
            LogWriter.GENERAL.log(Level.SEVERE, "createTempTable : {0}{1}", new Object[]{ex, LogWriter.getStackTrace(ex)});
        }
    }

    /**
     * Updates one column to one value on every row matching criteria, through the persistence
     * object CommonUtil returns for the given flag arguments.
     */
    public static void executeUpdateQuery(String tableName, String column, Object value, Criteria criteria, boolean... flag) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn(column, value);
        CommonUtil.getPersistence(flag).update(updateQuery);
    }

    /**
     * Uses the same suffix convention as the copy methods, e.g. "Users" gives "Users_temp".
     */
    public static String getTempTableName(String tableName) {
        return tableName + "_temp";
    }

    /**
     * The check and the drop each take the lock separately, not as one step.
     */
    public static void dropTempTable(String tableName) {
        if (DBUtil.isTableExists(tableName)) {
            DBUtil.dropTable(tableName);
        }
    }

    /**
     * Builds the primary key join condition, asks the active query generator for the UPDATE
     * statement and runs it. A null statement is only logged, while any failure is rethrown as
     * IllegalStateException, unlike the table copy methods, which swallow errors.
     */
    public static void updateDB(String targetTableName, String tempTableName, List<String> columns) {
        try {
            String primaryCol = getPrimaryColCondition(targetTableName, tempTableName);
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String sql = queryGen.getUpdateQuery(targetTableName, tempTableName, columns, primaryCol, null);
            if (sql != null) {
                executeQuery(sql, tempTableName);
            } else {
                LogWriter.ADSYNC.info("The update query from Query Generator is null");
            }
        } catch (Exception ex) {
            LogWriter.GENERAL.log(Level.SEVERE, "{0}{1}", new Object[]{ex, LogWriter.getStackTrace(ex)});
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Runs the SQL on a fresh connection and logs the time when it exceeds 2000 ms; the statement
     * and connection are closed in finally whether or not the update succeeds.
     */
    private static void executeQuery(String query, String tableName) {
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con = null;
        Statement stmt = null;
        long time1 = System.currentTimeMillis();
        try {
            con = rapi.getConnection();
            stmt = con.createStatement();
            stmt.executeUpdate(query);
            long time2 = System.currentTimeMillis() - time1;
            if (time2 > 2000) {
                LogWriter.ADSYNC.info("Time taken for tableName " + tableName + " is : " + time2);
            }
        } catch (Exception ex) {
            LogWriter.ADSYNC.info("Exception in executing query, " + query + " is : " + (System.currentTimeMillis() - time1));
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            throw new IllegalStateException("Query execution failed for table " + tableName, ex);
        } finally {
            closeStmtAndConnection(stmt, con);
        }
    }

    /**
     * E.g. target "T", temp "T_temp", key (ID, NAME) gives "T.ID=T_temp.ID AND
     * T.NAME=T_temp.NAME"; a key with no columns gives an empty string.
     */
    private static String getPrimaryColCondition(String targetTableName, String tempTableName) throws Exception {
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(targetTableName);
        PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
        List<String> primaryColumns = primaryKeyDef.getColumnList();
        StringBuilder primaryColCondition = new StringBuilder();
        for (String colName : primaryColumns) {
            if (primaryColCondition.length() > 0) {
                primaryColCondition.append(" AND ");
            }
            primaryColCondition.append(targetTableName).append(".");
            primaryColCondition.append(colName).append("=");
            primaryColCondition.append(tempTableName).append(".");
            primaryColCondition.append(colName);
        }
        return primaryColCondition.toString();
    }

    /**
     * Held under OBJ so that concurrent creations and existence checks do not overlap.
     */
    private static void createTable(String moduleName, TableDefinition tableDef, String createTableOptions) throws Exception {
        synchronized (OBJ) {
            DataAccess.createTable(moduleName, tableDef, createTableOptions);
        }
    }

    /**
     * Failures are logged and not thrown, so a failed drop looks the same as a successful one to
     * the caller.
     */
    public static void dropTable(String tableName) {
        synchronized (OBJ) {
            try {
                CommonUtil.getPersistence().dropTable(tableName);
            } catch (Exception ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            }
        }
    }
    
    /**
     * Starts from true, so a MetaDataException during the lookup still reports the table as
     * existing; only a null definition gives false.
     */
    public static boolean isTableExists(String tableName) {
        boolean isExists = true;
        synchronized (OBJ){
            try {
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                if (tableDefinition == null) {
                    isExists = false;
                }
            }catch (MetaDataException e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
        return isExists;
    }

    /**
     * Throws a plain Exception when the table is unknown; as in isTableExists, a MetaDataException
     * leaves the result true.
     */
    public static boolean isColumnExists (String tableName, String columnName) throws Exception{
        boolean isExists = true;
        synchronized (OBJ) {
            try {
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                if (tableDefinition == null) {
                    throw new Exception("No such table Exists" + tableName);
                }
                ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                if (columnDefinition == null) {
                    isExists = false;
                }
            } catch (MetaDataException e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
        return isExists;
    }

    /**
     * Fills an empty Row of the table with generated values and returns the one for columnName;
     * any failure is logged and gives null.
     */
    public static Object getUVH(String tableName, String columnName) {
        try{
            Row row = new Row(tableName);
            DataAccess.generateValues(row);
            return (row.get(columnName));
        }catch (Exception e){
            LogWriter.ADSYNC.severe(String.format("BackupUtil.getAutoGeneratedValue:%s", e));
            return null;
        }
    }

    /**
     * RelationalAPI builds the UPDATE text from a one-entry column-to-value map and the criteria;
     * errors are rethrown as IllegalStateException and the connection is closed in finally either
     * way.
     */
    public static void executeUpdate(String tableName, String columnName, Object columnValue, Criteria criteria){
        Connection connection = null;
        String query;
        try{
            RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            Column column = Column.getColumn(tableName, columnName);
            HashMap<Object, Object> hashmap = new HashMap<>();
            hashmap.put(column,columnValue);
            query = relApi.getUpdateSQL(tableName, hashmap, criteria);
            relApi.execute(connection, query);
        }catch (Exception e){
            LogWriter.GENERAL.severe("DBUtil.executeUpdate" + e + LogWriter.getStackTrace(e));
            throw new IllegalStateException(e);
        }finally {
            closeSQLconnections(null, null, null, connection);
        }

    }
    /**
     * Runs the query through the "TableViewManager" bean and casts its view model; any failure is
     * rewrapped as a plain Exception.
     */
    public static CVTableModel cvtModel(SelectQuery query)  throws Exception{
        try {
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            return (CVTableModel) viewData.getModel();
        } catch (Exception e) {
            throw new Exception(e);
        }
    }


    /**
     * Null-tolerant AND: if one side is null the other is returned unchanged, and two nulls give
     * null.
     */
    public static Criteria combineCriteria(Criteria criteria1, Criteria criteria2) {
        Criteria criteria;
        if (criteria1 != null && criteria2 != null) {
            criteria = criteria1;
            criteria = criteria.and(criteria2);
        } else if (criteria1 == null) {
            criteria = criteria2;
        } else {
            criteria = criteria1;
        }
        return criteria;
    }

    /**
     * Same null handling as combineCriteria, joining with OR.
     */
    public static Criteria combineCriteriaByOR(Criteria criteria1, Criteria criteria2) {
        Criteria criteria;
        if (criteria1 != null && criteria2 != null) {
            criteria = criteria1;
            criteria = criteria.or(criteria2);
        } else if (criteria1 == null) {
            criteria = criteria2;
        } else {
            criteria = criteria1;
        }
        return criteria;
    }

    /**
     * Delegates to the framework class of the same simple name, which is why it is fully
     * qualified.
     */
    public static int countofQuery(SelectQuery query){
        return com.manageengine.ads.fw.db.util.DBUtil.getQueryResultCount(query);
    }
    public static int countofQuery(SelectQuery query, String tableName, String columnName, boolean isDistinct){
        return com.manageengine.ads.fw.db.util.DBUtil.getQueryResultCount(query, tableName, columnName, isDistinct);
    }

    /**
     * An error during the count is logged and the table is then reported as not empty.
     */
    public static boolean isTableEmpty(String tableName) {
        boolean isTableEmpty = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            isTableEmpty = DBUtil.countofQuery(query) < 1;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isTableEmpty;

    }

        /**
         * Order matters: literal % and _ are escaped before * and ? are turned into them,
         * otherwise the new wildcards would be escaped too. E.g. "a*b_c?" becomes "a%b\_c_", and
         * single quotes are doubled. value must be non-null.
         */
        public static String escapeDBInputValueWildCard(String value) {
            value = value.replaceAll("%", "\\\\%");
            value = value.replaceAll("\\*", "%");
            value = value.replaceAll("_","\\\\_");
            value = value.replaceAll("\\?","_");
            value = value.replaceAll("'", "''");
            return value;
        }

        /**
         * Doubles single quotes for use inside a quoted SQL literal, e.g. "O'Neil" becomes
         * "O''Neil"; value must be non-null.
         */
        public static String escapeDBInputValue(String value) {
            value= value.replaceAll("'", "''");
            return value;
        }


    /**
     * Closes data set, result set, statement, then connection, skipping nulls; each close has its
     * own try so one failure does not stop the rest.
     */
    private static void closeSQLconnections(DataSet dataSet, ResultSet resultSet, Statement statement, Connection connection) {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            }
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));

            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            }
        }


    public static void closeDataSetAndConnection(DataSet dataSet, Connection connection, Statement statement) {
        closeSQLconnections(dataSet, null, statement, connection);
    }

    public static void closeDataSetAndConnection(ResultSet resultSet, Connection connection, Statement statement) {
        closeSQLconnections(null, resultSet, statement, connection);
    }


    public static void closeStmtAndConnection(Statement statement, Connection connection) {
        closeSQLconnections(null, null, statement, connection);
    }

    public static void closeDataSetAndConnection(DataSet dataSet, Connection connection) {
        closeSQLconnections(dataSet, null, null, connection);
    }
    /**
     * Returns true only when the delete finished without an exception; errors are logged, not
     * thrown.
     */
    public static boolean deleteExistingRows(String tableName, Criteria criteria, boolean... flag)  {
        boolean result = false;
        try {
            DataAccess.delete(tableName, criteria);
            result = true;
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return result;
    }
    /**
     * Passes a null data set so only the connection is closed.
     */
    public static void closeConnection(Connection connection) {
        closeDataSetAndConnection(null, connection);
    }
}
