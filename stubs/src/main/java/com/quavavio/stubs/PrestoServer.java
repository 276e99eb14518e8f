// Stand-in for the Presto coordinator: an HTTP server on 127.0.0.1 that answers the statement
// protocol of the presto-jdbc driver (POST /v1/statement, one response with the columns and the
// rows, no next page). Each statement runs for real on an in-memory H2 database, one per schema the
// connection names; each column is named by the Presto type of its H2 type. An SQL error comes
// back as a query error.
package com.quavavio.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class PrestoServer
        implements AutoCloseable
{
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ObjectMapper mapper = new ObjectMapper();
    private final AtomicLong queryIds = new AtomicLong();

    public PrestoServer()
            throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/statement", this::statement);
        server.setExecutor(executor);
        server.start();
    }

    public String getHost()
    {
        return "127.0.0.1";
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * Presto first answers a POST as queued, with a nextUri to poll for result pages; this stub
     * instead runs the query at once and puts every column and row into one FINISHED response with
     * no nextUri.
     */
    private void statement(HttpExchange exchange)
            throws IOException
    {
        String sql = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only X-Presto-Schema is read; the catalog, user and session headers that Presto honours
        // are ignored here.
        String schema = Optional.ofNullable(exchange.getRequestHeaders().getFirst("X-Presto-Schema")).orElse("default");
        String id = "query_" + queryIds.incrementAndGet();
        Map<String, Object> results = new LinkedHashMap<>();
        results.put("id", id);
        // No handler is registered for /ui/, so fetching this infoUri gets a 404 from this server,
        // unlike Presto's web UI.
        results.put("infoUri", "http://127.0.0.1:" + getPort() + "/ui/" + id);
        String state = "FINISHED";
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + schema + ";DB_CLOSE_DELAY=-1");
                Statement statement = connection.createStatement()) {
            if (statement.execute(sql)) {
                putRows(statement.getResultSet(), results);
            }
            else {
                // As Presto does, an update answers with its row count as a one-column result too.
                long count = statement.getUpdateCount();
                results.put("updateType", sql.trim().split("\\s+")[0].toUpperCase());
                results.put("updateCount", count);
                PreparedStatement rows = connection.prepareStatement("select cast(? as bigint) as \"rows\"");
                rows.setLong(1, count);
                putRows(rows.executeQuery(), results);
            }
        }
        catch (SQLException e) {
            state = "FAILED";
            // errorCode is H2's vendor code and errorName is always SQL_ERROR, not Presto's own
            // error codes and names.
            results.put("error", Map.of("message", e.getMessage(), "errorCode", e.getErrorCode(), "errorName", "SQL_ERROR", "errorType", "USER_ERROR",
                    "failureInfo", Map.of("type", e.getClass().getName(), "message", e.getMessage(), "suppressed", List.of(), "stack", List.of())));
        }
        // stats holds only state, queued and scheduled, far fewer fields than Presto reports.
        results.put("stats", Map.of("state", state, "queued", false, "scheduled", true));
        byte[] body = mapper.writeValueAsBytes(results);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void putRows(ResultSet resultSet, Map<String, Object> results)
            throws SQLException
    {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<Object> columns = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (int i = 1; i <= metaData.getColumnCount(); ++i) {
            // H2 types a sum or avg over a double as DECFLOAT, where Presto answers a double.
            String type = metaData.getColumnTypeName(i).equals("DECFLOAT") ? "double" : prestoType(metaData.getColumnType(i));
            List<Object> arguments = new ArrayList<>();
            if (type.equals("varchar")) {
                arguments.add(Map.of("kind", "LONG", "value", Integer.MAX_VALUE));
            }
            else if (type.equals("decimal")) {
                arguments.add(Map.of("kind", "LONG", "value", metaData.getPrecision(i)));
                arguments.add(Map.of("kind", "LONG", "value", metaData.getScale(i)));
                type = "decimal(" + metaData.getPrecision(i) + "," + metaData.getScale(i) + ")";
            }
            else if (type.equals("timestamp")) {
                arguments.add(Map.of("kind", "LONG", "value", 3));
                type = "timestamp(3)";
            }
            types.add(type);
            columns.add(Map.of("name", metaData.getColumnLabel(i).toLowerCase(), "type", type,
                    "typeSignature", Map.of("rawType", type.replaceAll("\\(.*", ""), "arguments", arguments)));
        }
        List<Object> data = new ArrayList<>();
        while (resultSet.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= columns.size(); ++i) {
                row.add(jsonValue(resultSet.getObject(i), types.get(i - 1)));
            }
            data.add(row);
        }
        results.put("columns", columns);
        results.put("data", data);
    }

    private static String prestoType(int sqlType)
    {
        switch (sqlType) {
            case Types.BIGINT:
                return "bigint";
            case Types.INTEGER:
                return "integer";
            case Types.SMALLINT:
                return "smallint";
            case Types.TINYINT:
                return "tinyint";
            case Types.DOUBLE:
            case Types.FLOAT:
                return "double";
            case Types.REAL:
                return "real";
            case Types.BOOLEAN:
                return "boolean";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "decimal";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.BINARY:
            case Types.VARBINARY:
                return "varbinary";
            default:
                return "varchar";
        }
    }

    /**
     * The value as the protocol carries it for its column's Presto type: numbers and booleans as they
     * are, a decimal as a number in a double column and as text elsewhere, dates and timestamps as
     * text, binaries in Base64.
     */
    private static Object jsonValue(Object value, String type)
    {
        if (value == null || value instanceof Number && !(value instanceof BigDecimal) || value instanceof Boolean) {
            return value;
        }
        if (value instanceof BigDecimal) {
            return type.equals("double") ? ((BigDecimal) value).doubleValue() : ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Timestamp) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value);
        }
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value.toString();
    }

    @Override
    public void close()
    {
        server.stop(0);
        executor.shutdownNow();
    }
}
