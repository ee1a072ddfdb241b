/*
 * Static helpers around an Odps client that read a table's JSON schema, manage project resources,
 * tables and functions, and run SQL. Each SQL runner submits an instance and registers a JVM
 * shutdown hook that stops it. It then blocks until the instance succeeds and removes the hook in
 * a finally block. The query helpers return the first result record. runSqlFromFile instead reads
 * the task summary JSON to report how many records were written. getOutputTableRecords uses both
 * paths: it tries instance summaries first and falls back to a count query. Most failures are
 * printed and turned into false, null or -1 instead of being thrown.
 */
package com.aliyun.pai.simrank.utility;

import com.aliyun.odps.Column;
import com.aliyun.odps.FileResource;
import com.aliyun.odps.Function;
import com.aliyun.odps.Instance;
import com.aliyun.odps.LogView;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.PyResource;
import com.aliyun.odps.Resources;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableResource;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.utils.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringSubstitutor;

public class OdpsUtil {
    /**
     * Reads the column from the table's schema object, not from the JSON form used by the other
     * schema helpers.
     */
    public static Column getColumn(Odps odps, String tableName, String columnName) {
        Table table = odps.tables().get(tableName);
        TableSchema schema = table.getSchema();
        return schema.getColumn(columnName);
    }

    /**
     * Compares names case-insensitively against the regular columns first, then the partition
     * keys. For example, "DS" matches a partition key named "ds".
     */
    public static boolean hasColumn(Odps odps, String tableName, String columnName) {
        Table table = odps.tables().get(tableName);
        String schema = table.getJsonSchema();
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonTree = jsonParser.parse(schema);
        JsonObject jsonObject = jsonTree.getAsJsonObject();
        JsonArray columns = jsonObject.getAsJsonArray("columns");
        if(columns.size() > 0) {
            for (JsonElement column: columns) {
                JsonObject json = column.getAsJsonObject();
                String colName = json.get("name").getAsString();
                if(colName.equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
        }
        JsonArray pt = jsonObject.getAsJsonArray("partitionKeys");
        if(pt.size() > 0) {
            for (JsonElement column: pt) {
                JsonObject json = column.getAsJsonObject();
                String colName = json.get("name").getAsString();
                if(colName.equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Names keep the case found in the JSON schema and include partition keys. A table whose
     * columns array is empty returns an empty set before partition keys are read.
     */
    public static Set<String> getColumnNames(Odps odps, String tableName) {
        Set<String> colNames = new HashSet<>();
        Table table = odps.tables().get(tableName);
        String schema = table.getJsonSchema();
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonTree = jsonParser.parse(schema);
        JsonObject jsonObject = jsonTree.getAsJsonObject();
        JsonArray columns = jsonObject.getAsJsonArray("columns");
        if(columns.size() == 0) {
            return colNames;
        }
        for (JsonElement column: columns) {
            JsonObject json = column.getAsJsonObject();
            String colName = json.get("name").getAsString();
            colNames.add(colName);
        }
        JsonArray pt = jsonObject.getAsJsonArray("partitionKeys");
        if(pt.size() > 0) {
            for (JsonElement column : pt) {
                JsonObject json = column.getAsJsonObject();
                String colName = json.get("name").getAsString();
                colNames.add(colName);
            }
        }
        return colNames;
    }

    /**
     * A table counts as partitioned exactly when the schema's partitionKeys array has at least one
     * entry.
     */
    public static boolean isPartitionTable(Odps odps, String tableName) {
        Table table = odps.tables().get(tableName);
        String schema = table.getJsonSchema();
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonTree = jsonParser.parse(schema);
        JsonObject jsonObject = jsonTree.getAsJsonObject();
        JsonArray pt = jsonObject.getAsJsonArray("partitionKeys");
        return pt.size() > 0;
    }

    /**
     * The classpath file is read fully as text and re-wrapped as a stream. The resource takes the
     * file name as its name. A file missing from the classpath gives false, but errors from create
     * are thrown, unlike in addPyResource.
     */
    public static boolean addFileResource(Odps odps, String fileName) throws IOException, OdpsException {
        URL url = OdpsUtil.class.getClassLoader().getResource(fileName);
        if(null == url) return false;
        InputStream is = IOUtils.toInputStream(IOUtils.toString(url));
        FileResource resource = new FileResource();
        resource.setName(fileName);
        odps.resources().create(resource, is);
        return true;
    }

    /**
     * Same classpath lookup as addFileResource, but it creates a Python resource. Errors from
     * create are printed and reported as false.
     */
    public static boolean addPyResource(Odps odps, String fileName) throws IOException {
        URL url = OdpsUtil.class.getClassLoader().getResource(fileName);
        if(null == url) return false;
        InputStream is = IOUtils.toInputStream(IOUtils.toString(url));
        PyResource resource = new PyResource();
        resource.setName(fileName);
        try {
            odps.resources().create(resource, is);
            return true;
        } catch (OdpsException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Mirrors addPyResource but calls update, so the new content replaces a resource of the same
     * name.
     */
    public static boolean updatePyResource(Odps odps, String fileName) throws IOException {
        URL url = OdpsUtil.class.getClassLoader().getResource(fileName);
        if(null == url) return false;
        InputStream is = IOUtils.toInputStream(IOUtils.toString(url));
        PyResource resource = new PyResource();
        resource.setName(fileName);
        try {
            odps.resources().update(resource, is);
            return true;
        } catch (OdpsException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates or replaces the resource: it updates when the name already exists and creates
     * otherwise. The exists lookup sits in the same try, so its errors also end in false with the
     * table and partition printed.
     */
    public static boolean updateTableResource(Odps odps, String tableName, PartitionSpec pt, String resourceName) {
        TableResource resource = new TableResource(tableName, null, pt);
        resource.setName(resourceName);
        Resources resources = odps.resources();
        try {
            if(resources.exists(resourceName)) {
                resources.update(resource);
            } else {
                resources.create(resource);
            }
            return true;
        } catch (OdpsException e) {
            e.printStackTrace();
            System.err.println("Invalid resource: " + tableName + "/" + pt);
            return false;
        }
    }

    /**
     * Registers the whole table, with no partition, under resourceName. It uses create only, so
     * any OdpsException from create is printed and yields false.
     */
    public static boolean addTableResource(Odps odps, String tableName, String resourceName) {
        TableResource resource = new TableResource(tableName);
        resource.setName(resourceName);
        try {
            odps.resources().create(resource);
            return true;
        } catch (OdpsException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns quietly when the resource is absent. isResourceExist also gives false when the
     * lookup itself fails, so a failed check skips the delete too.
     */
    public static void dropResource(Odps odps, String resourceName) {
        if(!isResourceExist(odps, resourceName)) return;
        try {
            odps.resources().delete(resourceName);
        } catch (OdpsException e) {
            System.out.println("drop resource failed: " + resourceName);
            e.printStackTrace();
        }
    }

    /**
     * Because the statement uses "if exists", dropping a missing table still returns true. The
     * method waits for the drop to finish before returning.
     */
    public static boolean dropTable(Odps odps, String tableName) {
        String sql = "drop table if exists " + tableName + ";";
        try {
            Instance i = SQLTask.run(odps, sql);
            i.waitForSuccess();
            return true;
        } catch (OdpsException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An error during the check is printed and reported as false, the same as a missing table.
     */
    public static boolean isTableExist(Odps odps, String tableName) {
        try {
            return odps.tables().exists(tableName);
        } catch (OdpsException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * pt is parsed by PartitionSpec, for example "a='1',b='2'". The table is checked first, so a
     * missing table gives false instead of an error from get.
     */
    public static boolean isPartitionExist(Odps odps, String tableName, String pt) {
        try {
            if(!odps.tables().exists(tableName)) {
                return false;
            }
            Table table = odps.tables().get(tableName);
            PartitionSpec spec = new PartitionSpec(pt);
            return table.hasPartition(spec);
        } catch (OdpsException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates the table in the default project with no comment and a lifecycle of lifeCycle days.
     * The hint turns on the odps2 type system flag for the create. ifNotExists is false, so
     * creating an existing table fails, is printed, and returns false.
     */
    public static boolean createTable(Odps odps, String tableName, TableSchema schema, long lifeCycle) {
        try {
            Map<String, String> hints = new HashMap<>();
            hints.put("odps.sql.type.system.odps2", "true");
            odps.tables().create(odps.getDefaultProject(), tableName, schema, null, false,
                    lifeCycle, hints, null);
            return true;
        } catch (OdpsException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lookup errors are printed and read as "not present".
     */
    public static boolean isResourceExist(Odps odps, String resourceName) {
        try {
            return odps.resources().exists(resourceName);
        } catch (OdpsException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lookup errors are printed and read as "not present".
     */
    public static boolean isFunctionExist(Odps odps, String funcName) {
        try {
            return odps.functions().exists(funcName);
        } catch (OdpsException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * There is no existence check, so dropping a missing function prints the exception and returns
     * false.
     */
    public static boolean dropFunction(Odps odps, String funcName) {
        try {
            odps.functions().delete(funcName);
            return true;
        } catch (OdpsException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * classPath names the entry class, and resources lists names of resources already in the
     * project. Errors from create reach the caller.
     */
    public static void createFunction(Odps odps, String name, String classPath, List<String> resources)
            throws OdpsException {
        Function func = new Function();
        func.setName(name);
        func.setClassPath(classPath);
        func.setResources(resources);
        odps.functions().create(func);
    }

    /**
     * Runs a query and returns only its first row. A failed SQL is printed and returns null. The
     * query must yield at least one row: records.get(0) on an empty result throws instead of
     * returning null.
     */
    public static Record getSqlResult(Odps odps, String sql) {
        try {
            Instance i = SQLTask.run(odps, sql);
            // If the JVM exits while this thread waits, the hook stops the remote instance and
            // prints a matching kill command, so the job does not keep running after the client is
            // gone.
            Thread stopHook = new Thread(()->{
                try {
                    System.out.println("kill " + i.getId() + ";");
                    i.stop();
                } catch (OdpsException e1) {
                    e1.printStackTrace();
                }
            });
            Runtime runtime = Runtime.getRuntime();
            runtime.addShutdownHook(stopHook);
            // Unregistered once the instance has finished, failed or not, so a later JVM exit
            // does not try to stop a completed job.
            try {
                // waitForSuccess throws OdpsException when the instance fails, and that exception
                // lands in the catch below.
                i.waitForSuccess();
            } finally {
                runtime.removeShutdownHook(stopHook);
            }
            List<Record> records = SQLTask.getResult(i);
            return records.get(0);
        } catch (OdpsException e) {
            e.printStackTrace();
            System.out.println("Failed SQL:");
            System.out.println(sql);
            return null;
        }
    }

    /**
     * Loads SQL text from the classpath and replaces ${key} placeholders from params. For example,
     * with table=t1, "select count(1) from ${table};" becomes "select count(1) from t1;". Keys
     * missing from params stay unchanged. Otherwise it runs like getSqlResult, and returns null
     * when the file is absent.
     */
    public static Record getFileSqlResult(Odps odps, String sqlFile, Map<String, String> params) throws IOException {
        URL url = OdpsUtil.class.getClassLoader().getResource(sqlFile);
        if(null == url) return null;
        String sql = IOUtils.toString(url);
        if(null == sql) {
            System.out.println("Can not find resource file " + sqlFile);
            return null;
        }
        if(null != params) {
            StringSubstitutor sub = new StringSubstitutor(params);
            sql = sub.replace(sql);
        }
        try {
            Instance i = SQLTask.run(odps, sql);
            Thread stopHook = new Thread(()->{
                try {
                    System.out.println("kill " + i.getId() + ";");
                    i.stop();
                } catch (OdpsException e1) {
                    e1.printStackTrace();
                }
            });
            Runtime runtime = Runtime.getRuntime();
            runtime.addShutdownHook(stopHook);
            try {
                i.waitForSuccess();
            } finally {
                runtime.removeShutdownHook(stopHook);
            }
            List<Record> records = SQLTask.getResult(i);
            return records.get(0);
        } catch (OdpsException e) {
            e.printStackTrace();
            System.out.println("Failed SQL:");
            System.out.println(sql);
            return null;
        }
    }

    /**
     * Prints a log view link valid for 24 hours, waits for the instance, then prints its task
     * summary. It returns true on success and false after printing the failed SQL.
     */
    public static boolean runSql(Odps odps, String sql) {
        LogView logView = new LogView(odps);
        try {
            Instance i = SQLTask.run(odps, sql);
            String logUrl = logView.generateLogView(i, 24);
            System.out.println(logUrl);
            Thread stopHook = new Thread(()->{
                try {
                    System.out.println("kill " + i.getId() + ";");
                    i.stop();
                } catch (OdpsException e1) {
                    e1.printStackTrace();
                }
            });
            Runtime runtime = Runtime.getRuntime();
            runtime.addShutdownHook(stopHook);
            try {
                i.waitForSuccess();
            } finally {
                runtime.removeShutdownHook(stopHook);
            }
            // SQLTask.run(odps, sql) names its task "AnonymousSQLTask", so the summary is looked
            // up under that name. A null summary just skips the print.
            Instance.TaskSummary summary = i.getTaskSummary("AnonymousSQLTask");
            if(summary != null) {
                System.out.println(summary.getSummaryText());
            }
            return true;
        } catch (OdpsException e) {
            e.printStackTrace();
            System.out.println("Failed SQL:");
            System.out.println(sql);
            return false;
        }
    }

    /**
     * Passes null hints and null aliases.
     */
    public static long runSqlFromFile(Odps odps, String sqlFile, Map<String, String> params) throws IOException {
        return runSqlFromFile(odps, sqlFile, params, null, null);
    }

    /**
     * Passes null aliases.
     */
    public static long runSqlFromFile(Odps odps, String sqlFile, Map<String, String> params, Map<String, String> hints) throws IOException {
        return runSqlFromFile(odps, sqlFile, params, hints, null);
    }

    /**
     * Returns the record count of the first output in the task summary. It returns 0 when there is
     * no summary or no output, and -1 when the file is missing or the SQL fails. Placeholders in
     * the file are filled from params as in getFileSqlResult.
     */
    public static long runSqlFromFile(Odps odps, String sqlFile, Map<String, String> params, Map<String, String> hints, Map<String, String> alias)
            throws IOException {
        URL url = OdpsUtil.class.getClassLoader().getResource(sqlFile);
        if(null == url) return -1;
        String sql = IOUtils.toString(url);
        if(null == sql) {
            System.out.println("Can not find resource file " + sqlFile);
            return -1;
        }
        if(null != params) {
            StringSubstitutor sub = new StringSubstitutor(params);
            sql = sub.replace(sql);
        }
        // The task name is the file name up to its first '.', capped at 64 characters. For
        // example, "sql/step1.sql" gives "sql/step1". The name needs a '.': without one indexOf
        // returns -1 and substring throws. The same name is used later to fetch the summary.
        String taskName = sqlFile.substring(0, Math.min(sqlFile.indexOf('.'), 64));
        LogView logView = new LogView(odps);
        try {
            // Runs in the default project under the derived task name, passing hints as settings
            // and alias as aliases.
            Instance i = SQLTask.run(odps, odps.getDefaultProject(), sql, taskName, hints, alias);
            String logUrl = logView.generateLogView(i, 24);
            System.out.println(logUrl);
            // Flushing here shows the log view link before the possibly long wait.
            System.out.flush();
            Thread stopHook = new Thread(()->{
                try {
                    System.out.println("kill " + i.getId() + ";");
                    i.stop();
                } catch (OdpsException e1) {
                    e1.printStackTrace();
                }
            });
            Runtime runtime = Runtime.getRuntime();
            runtime.addShutdownHook(stopHook);
            try {
                i.waitForSuccess();
            } finally {
                runtime.removeShutdownHook(stopHook);
            }
            Instance.TaskSummary summary = i.getTaskSummary(taskName);
            if(summary == null) return 0;
            System.out.println(summary.getSummaryText());
            System.out.println();
            System.out.flush();
            // A null table means the first output entry in the summary is counted.
            return getTaskOutputRecords(summary, null);
        } catch (OdpsException e) {
            e.printStackTrace();
            System.out.println("Failed SQL:");
            System.out.println(sql);
            return -1;
        }
    }

    /**
     * Parses the summary JSON, whose "Outputs" object maps output names to arrays, and reads
     * element 0 of the chosen array as a long. A blank table takes the first entry in iteration
     * order; otherwise the exact key is used. It returns 0 when Outputs or that key is absent. For
     * example, {"Outputs":{"p.t":[1200]}} with table "p.t" gives 1200.
     */
    private static long getTaskOutputRecords(Instance.TaskSummary summary, String table) {
        String json = summary.getJsonSummary();
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonTree = jsonParser.parse(json);
        JsonObject jsonObject = jsonTree.getAsJsonObject();
        JsonObject outputs = jsonObject.getAsJsonObject("Outputs");
        if(outputs == null) return 0;
        JsonArray records = null;
        if(StringUtils.isNotBlank(table)) {
            records = outputs.getAsJsonArray(table);
        } else {
            for(Map.Entry<String, JsonElement> entry: outputs.entrySet()) {
                records = entry.getValue().getAsJsonArray();
                break;
            }
        }
        if(records == null) return 0;
        return records.get(0).getAsLong();
    }

    /**
     * A name without '.' is prefixed with the default project, for example "t" becomes "p.t", so
     * it matches the keys in summary Outputs. Tasks are scanned in set order, and the first
     * positive count wins. A count of 0 cannot be told apart from "not listed", so that case falls
     * through to a count(1) query.
     */
    public static long getOutputTableRecords(Odps odps, String instanceId, String table) throws OdpsException {
        if(table.indexOf('.') < 0) {
            table = odps.getDefaultProject() + "." + table;
        }
        Instance instance = odps.instances().get(instanceId);
        Set<String> taskNames = instance.getTaskNames();
        for(String task: taskNames) {
            Instance.TaskSummary summary = instance.getTaskSummary(task);
            long records = summary == null ? 0 : getTaskOutputRecords(summary, table);
            if(records > 0) return records;
        }
        String sql = "select count(1) from " + table + ";";
        Record result = getSqlResult(odps, sql);
        // getSqlResult returns null on failure, which is rethrown here so that no bogus count is
        // returned.
        if (result == null) {
            throw new OdpsException("Failed SQL: " + sql);
        }
        // The count is the first column of the single result row, parsed from its string form.
        String value = result.get(0).toString();
        return Long.parseLong(value);
    }
}
