/*
 * Keeps region caches in one SQL table where each row holds one value of a key. A row with neither
 * field nor position is a plain value, a row with a field is a map entry, and a row with a
 * position is a list element counted from 0. Every public call opens its own connection, makes
 * sure the schema exists, and commits its statements as one transaction. Reads skip rows whose
 * expiry, in epoch milliseconds, has passed. Writes to a key run through write(), which drops the
 * key's expired rows first, and touch() then keeps one expiry on every row of the key.
 */
package kd.bos.cache.ha.db.dao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import kd.bos.cache.bigkey.ByteCoder;
import kd.bos.cache.ha.db.IDbCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 数据库缓存：一张表（dbcache.sql，首次使用时创建），按设置 bos.cache.db.url、bos.cache.db.user、
 * bos.cache.db.password 连接。All entries under one key share its expiry: a write given a timeout
 * sets it for the whole key, and entries added without one take the key's current expiry.
 */
public class DbCacheImpl implements IDbCache {

    private static final String TABLE = "t_bos_dbcache";
    /**
     * Comparing the region with IS NOT DISTINCT FROM lets a null region match rows stored with a
     * null region, which a plain "=" would never match.
     */
    private static final String KEY = " WHERE fregion IS NOT DISTINCT FROM ? AND fkey = ?";
    /**
     * An fexpire of 0 means the row never expires. Any other value is the epoch millisecond at
     * which the row stops being readable.
     */
    private static final String LIVE = " AND (fexpire = 0 OR fexpire > ?)";
    /**
     * The three shape filters separate plain values, map entries and list elements that share one
     * key.
     */
    private static final String PLAIN = " AND ffield IS NULL AND fpos IS NULL";
    private static final String MAP = " AND ffield IS NOT NULL";
    private static final String LIST = " AND fpos IS NOT NULL";

    /**
     * Volatile so that a thread reading it sees the value another thread set after creating the
     * schema.
     */
    private static volatile boolean schemaCreated;

    /**
     * A unit of SQL work run on a connection that execute() has opened and that it commits.
     */
    private interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    private static <T> T execute(Work<T> work) {
        try (Connection conn = DriverManager.getConnection(System.getProperty("bos.cache.db.url"),
                System.getProperty("bos.cache.db.user"), System.getProperty("bos.cache.db.password"))) {
            // The schema is created while the connection is still in auto-commit, before the
            // work's transaction begins.
            createSchema(conn);
            // The work's statements commit together at the next line. If the work throws, the
            // commit is never reached.
            conn.setAutoCommit(false);
            T result = work.run(conn);
            conn.commit();
            return result;
        } catch (SQLException e) {
            // Every SQLException, including those raised by the schema script, reaches callers as
            // a KDException.
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    /**
     * Synchronized, so concurrent first calls run the script once. The flag is set only after
     * every statement has succeeded, so if the script fails, the next call runs it again.
     */
    private static synchronized void createSchema(Connection conn) throws SQLException {
        if (schemaCreated) {
            return;
        }
        try (InputStream in = DbCacheImpl.class.getResourceAsStream("dbcache.sql");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";");
             Statement statement = conn.createStatement()) {
            // The script is split on ";" and empty pieces are skipped, so a trailing ";" or blank
            // lines add no empty statement.
            while (scanner.hasNext()) {
                String sql = scanner.next().trim();
                if (!sql.isEmpty()) {
                    statement.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        schemaCreated = true;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            // A String[] parameter is sent as an SQL text array, which is what the "= ANY(?)"
            // filters compare against. Parameter positions start at 1.
            ps.setObject(i + 1, param instanceof String[] ? conn.createArrayOf("text", (String[]) param) : param);
        }
        return ps;
    }

    private static int update(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /**
     * Every column is read as a string, so callers parse numeric results such as COUNT(*) and
     * MAX(fexpire) themselves.
     */
    private static List<String[]> query(Connection conn, String sql, Object... params) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The live rows under a key; params follow the region, the key and the time.
     */
    private static List<String[]> select(String columns, String region, String key, String where, Object... params) {
        // The parameters are laid out as region, key, now, then the caller's own. This matches the
        // placeholders of KEY, then LIVE, then the where clause, in that order.
        Object[] all = new Object[params.length + 3];
        all[0] = region;
        all[1] = key;
        // The time is taken once per call, so all rows of one read are judged against the same
        // instant.
        all[2] = System.currentTimeMillis();
        System.arraycopy(params, 0, all, 3, params.length);
        return execute(conn -> query(conn, "SELECT " + columns + " FROM " + TABLE + KEY + LIVE + where, all));
    }

    /**
     * Returns null when there are no rows, which is how a missing value reaches callers as null.
     */
    private static String first(List<String[]> rows) {
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private static List<String> firsts(List<String[]> rows) {
        return rows.stream().map(row -> row[0]).collect(Collectors.toList());
    }

    /**
     * Runs a change to a key after deleting the key's expired rows, so they neither come back nor
     * take list positions.
     */
    private static <T> T write(String region, String key, Work<T> work) {
        // Deleting the key's expired rows first matters because listLength and expiryOf read every
        // row of the key without a live filter. A stale element would otherwise take a position,
        // and a stale expiry could be copied onto new rows.
        return execute(conn -> {
            update(conn, "DELETE FROM " + TABLE + KEY + " AND fexpire > 0 AND fexpire <= ?", region, key,
                    System.currentTimeMillis());
            return work.run(conn);
        });
    }

    private static long expireAt(int timeoutSeconds) {
        // For example, a timeout of 30 gives now + 30000. A timeout of zero or less gives 0, which
        // means never. Multiplying by 1000L keeps the product in long arithmetic, so large
        // timeouts do not overflow an int.
        return timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0;
    }

    private static long expiryOf(Connection conn, String region, String key) throws SQLException {
        // All rows of a key carry the same expiry, so MAX returns that expiry. MAX is null when
        // the key has no rows, and that case becomes 0, meaning never expires.
        String expire = first(query(conn, "SELECT MAX(fexpire) FROM " + TABLE + KEY, region, key));
        return expire == null ? 0 : Long.parseLong(expire);
    }

    private static void touch(Connection conn, String region, String key, long expire) throws SQLException {
        // The expiry is updated on every row of the key, whatever its shape, which keeps one
        // shared expiry per key.
        update(conn, "UPDATE " + TABLE + " SET fexpire = ?" + KEY, expire, region, key);
    }

    private static void insert(Connection conn, String region, String key, String field, Integer pos, String value,
                               long expire) throws SQLException {
        update(conn, "INSERT INTO " + TABLE + " (fregion, fkey, ffield, fpos, fvalue, fexpire) VALUES (?, ?, ?, ?, ?, ?)",
                region, key, field, pos, value, expire);
    }

    private static int listLength(Connection conn, String region, String key) throws SQLException {
        // List positions run contiguously from 0, so the count of list rows is also the position
        // for the next appended element. COUNT always returns one row, so the parse never sees
        // null.
        return Integer.parseInt(first(query(conn, "SELECT COUNT(*) FROM " + TABLE + KEY + LIST, region, key)));
    }

    @Override
    public void put(String region, String key, String value, int timeoutSeconds, OperateOption option) {
        write(region, key, conn -> {
            long expire = expireAt(timeoutSeconds);
            // Only the plain row is replaced, so a key keeps at most one plain value, and its map
            // or list rows stay.
            update(conn, "DELETE FROM " + TABLE + KEY + PLAIN, region, key);
            insert(conn, region, key, null, null, value, expire);
            // A timeout of zero or less sets 0 here, which also clears an expiry the key's other
            // rows had.
            touch(conn, region, key, expire);
            return null;
        });
    }

    @Override
    public String get(String region, String key, OperateOption option) {
        // If no live plain value exists, the result is null.
        return first(select("fvalue", region, key, PLAIN));
    }

    @Override
    public byte[] getByteValue(String region, String key, OperateOption option) {
        return ByteCoder.encode(get(region, key, option));
    }

    @Override
    public void hset(String region, String key, String field, String value, int timeoutSeconds, OperateOption option) {
        hmset(region, key, Collections.singletonMap(field, value), timeoutSeconds, option);
    }

    public void put(String region, String type, String key, String value, int timeoutSeconds, OperateOption option) {
        hset(region, type, key, value, timeoutSeconds, option);
    }

    @Override
    public void hmset(String region, String type, Map<String, String> values, int timeoutSeconds, OperateOption option) {
        write(region, type, conn -> {
            long expire = expireAt(timeoutSeconds);
            // The given fields are deleted before being inserted, so an existing field is
            // overwritten rather than duplicated. An empty map inserts nothing, but the later
            // touch still sets the key's expiry.
            update(conn, "DELETE FROM " + TABLE + KEY + " AND ffield = ANY(?)", region, type,
                    values.keySet().toArray(new String[0]));
            for (Map.Entry<String, String> entry : values.entrySet()) {
                insert(conn, region, type, entry.getKey(), null, entry.getValue(), expire);
            }
            // The new timeout applies to the whole key, including fields written earlier.
            touch(conn, region, type, expire);
            return null;
        });
    }

    public void put(String region, String type, Map<String, String> values, int timeoutSeconds, OperateOption option) {
        hmset(region, type, values, timeoutSeconds, option);
    }

    @Override
    public List<String> getKeys(String region, String type, OperateOption option) {
        // No ORDER BY is given, so the order of the field names is whatever the database returns.
        return firsts(select("ffield", region, type, MAP));
    }

    @Override
    public List<String> getKeysWithPrefix(String region, String type, String prefix, OperateOption option) {
        // The prefix is filtered here in Java rather than in SQL.
        return getKeys(region, type, option).stream().filter(k -> k.startsWith(prefix)).collect(Collectors.toList());
    }

    @Override
    public String get(String region, String key, String field, OperateOption option) {
        return first(select("fvalue", region, key, " AND ffield = ?", field));
    }

    @Override
    public byte[] hget(String region, String key, String field, OperateOption option) {
        return ByteCoder.encode(get(region, key, field, option));
    }

    @Override
    public Map<String, String> getAll(String region, String type, OperateOption option) {
        Map<String, String> values = new LinkedHashMap<>();
        select("ffield, fvalue", region, type, MAP).forEach(row -> values.put(row[0], row[1]));
        return values;
    }

    @Override
    public Map<byte[], byte[]> hgetAll(String region, String key, OperateOption option) {
        Map<byte[], byte[]> values = new LinkedHashMap<>();
        getAll(region, key, option).forEach((k, v) -> values.put(ByteCoder.encode(k), ByteCoder.encode(v)));
        return values;
    }

    @Override
    public List<String> get(String region, String key, String[] fields, OperateOption option) {
        Map<String, String> values = new LinkedHashMap<>();
        // The cast passes the array as one parameter, so prepare() turns it into an SQL array.
        // Without the cast, the String[] would itself become the varargs array and be spread into
        // separate parameters.
        select("ffield, fvalue", region, key, " AND ffield = ANY(?)", (Object) fields)
                .forEach(row -> values.put(row[0], row[1]));
        // Results are placed back in the asked order. For example, asking for [b, a, z] when only
        // a=1 and b=2 exist gives [2, 1, null]. A field asked for twice gets its value twice.
        return Arrays.stream(fields).map(values::get).collect(Collectors.toList());
    }

    @Override
    public List<byte[]> hmget(String region, String key, String[] fields, OperateOption option) {
        return get(region, key, fields, option).stream().map(ByteCoder::encode).collect(Collectors.toList());
    }

    @Override
    public boolean contains(String region, String type, OperateOption option) {
        // Matches a live row of any shape under the key. LIMIT 1 ends the query at the first
        // match.
        return !select("1", region, type, " LIMIT 1").isEmpty();
    }

    @Override
    public boolean contains(String region, String type, String field, OperateOption option) {
        return !select("1", region, type, " AND ffield = ?", field).isEmpty();
    }

    @Override
    public void remove(String region, String key, OperateOption option) {
        // Removes every row of the key, of every shape, expired or not.
        execute(conn -> update(conn, "DELETE FROM " + TABLE + KEY, region, key));
    }

    public void removeType(String region, String type, OperateOption option) {
        remove(region, type, option);
    }

    public void remove(String region, String[] keys, OperateOption option) {
        // Removes all rows whose key is any of the listed keys, within the region.
        execute(conn -> update(conn, "DELETE FROM " + TABLE + " WHERE fregion IS NOT DISTINCT FROM ? AND fkey = ANY(?)",
                region, keys));
    }

    @Override
    public void remove(String region, String type, String field, OperateOption option) {
        execute(conn -> update(conn, "DELETE FROM " + TABLE + KEY + " AND ffield = ?", region, type, field));
    }

    @Override
    public void remove(String region, String type, String[] fields, OperateOption option) {
        execute(conn -> update(conn, "DELETE FROM " + TABLE + KEY + " AND ffield = ANY(?)", region, type, fields));
    }

    public void expireAfter(String region, String key, int timeoutSeconds, OperateOption option) {
        write(region, key, conn -> {
            // A timeout of zero or less sets 0, so the key stops expiring. A key with no rows is
            // left unchanged.
            touch(conn, region, key, expireAt(timeoutSeconds));
            return null;
        });
    }

    @Override
    public int addList(String region, String key, String[] values, int timeoutSeconds, OperateOption option) {
        // Casting to Integer selects the private overload, where any explicit timeout, including
        // 0, resets the whole key's expiry.
        return addList(region, key, values, (Integer) timeoutSeconds);
    }

    public int addList(String region, String key, String[] values, OperateOption option) {
        // A null timeout makes the new elements take the key's current expiry. The cast keeps null
        // from also matching the OperateOption overload.
        return addList(region, key, values, (Integer) null);
    }

    private int addList(String region, String key, String[] values, Integer timeoutSeconds) {
        return write(region, key, conn -> {
            // The existing expiry is read after write() has dropped expired rows, so the value
            // reflects live rows only.
            long expire = timeoutSeconds == null ? expiryOf(conn, region, key) : expireAt(timeoutSeconds);
            int length = listLength(conn, region, key);
            for (String value : values) {
                // Elements go at positions length, length + 1, and so on. For example, a list of 2
                // with [x, y] added stores x at 2 and y at 3, and the call returns 4.
                insert(conn, region, key, null, length++, value, expire);
            }
            // Only an explicit timeout touches the key. Inherited expiry already matches the
            // existing rows.
            if (timeoutSeconds != null) {
                touch(conn, region, key, expire);
            }
            return length;
        });
    }

    @Override
    public void insertList(String region, String key, int index, String[] values, OperateOption option) {
        write(region, key, conn -> {
            long expire = expiryOf(conn, region, key);
            // Clamping to the length makes an index past the end append the values.
            int pos = Math.min(index, listLength(conn, region, key));
            // Elements from pos onward first shift up by the number of new values to open a gap.
            // For example, inserting [x, y] at 1 into [a, b, c] moves b and c to 3 and 4, then x
            // goes to 1 and y to 2.
            update(conn, "UPDATE " + TABLE + " SET fpos = fpos + ?" + KEY + LIST + " AND fpos >= ?",
                    values.length, region, key, pos);
            for (String value : values) {
                insert(conn, region, key, null, pos++, value, expire);
            }
            return null;
        });
    }

    @Override
    public void setListObject(String region, String key, int index, String value, OperateOption option) {
        // If no element sits at index, nothing is updated and no error is raised.
        write(region, key, conn -> update(conn, "UPDATE " + TABLE + " SET fvalue = ?" + KEY + LIST + " AND fpos = ?",
                value, region, key, index));
    }

    @Override
    public String[] getList(String region, String key, OperateOption option) {
        return firsts(select("fvalue", region, key, LIST + " ORDER BY fpos")).toArray(new String[0]);
    }

    @Override
    public String[] getList(String region, String key, int index, int length, OperateOption option) {
        // The range is half-open. For example, index 2 with length 3 reads positions 2, 3 and 4.
        return firsts(select("fvalue", region, key, LIST + " AND fpos >= ? AND fpos < ? ORDER BY fpos",
                index, index + length)).toArray(new String[0]);
    }

    @Override
    public String getListObject(String region, String key, int index, OperateOption option) {
        return first(select("fvalue", region, key, LIST + " AND fpos = ?", index));
    }

    @Override
    public int getListLength(String region, String key, OperateOption option) {
        // Counts only live list elements of the key.
        return Integer.parseInt(first(select("COUNT(*)", region, key, LIST)));
    }

    @Override
    public void removeListObject(String region, String key, int index, OperateOption option) {
        removeListObjects(region, key, index, 1, option);
    }

    @Override
    public void removeListObjects(String region, String key, int index, int length, OperateOption option) {
        write(region, key, conn -> {
            // For example, with elements at 0..4, index 1 and length 2 delete positions 1 and 2.
            update(conn, "DELETE FROM " + TABLE + KEY + LIST + " AND fpos >= ? AND fpos < ?",
                    region, key, index, index + length);
            // Continuing that example, later elements shift down by length, so positions 3 and 4
            // become 1 and 2 and the list stays contiguous.
            return update(conn, "UPDATE " + TABLE + " SET fpos = fpos - ?" + KEY + LIST + " AND fpos >= ?",
                    length, region, key, index + length);
        });
    }

    /**
     * Deletes the rows whose expiry has passed.
     */
    public void clearOvertimeValues() {
        // Covers every region and key at once. Rows with fexpire 0 are never removed.
        execute(conn -> update(conn, "DELETE FROM " + TABLE + " WHERE fexpire > 0 AND fexpire <= ?",
                System.currentTimeMillis()));
    }
}
