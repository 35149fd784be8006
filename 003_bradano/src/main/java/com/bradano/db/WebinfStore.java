package com.bradano.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebinfStore provides access to values stored in the database 'webinf' table, when the value is stored as a simple
 * name and value pair.
 *
 */
public class WebinfStore {

    private static final Logger log = LoggerFactory.getLogger(WebinfStore.class);

    /**
     * Creates or updates a name value pair based on the original SQL functionality and interaction with 'webinf' table.
     *
     * @param statement a database connection statement
     * @param field_name search field name
     * @param field_value value to be stored
     * @return true if a row was written, otherwise false
     */
    public static boolean setParameter(Statement statement, String field_name, String field_value) {
        // A null value writes nothing and reports false.
        if(field_value == null){
            return false;
        }
        ResultSet res = null;
        PreparedStatement query = null;
        int success = 0;
        try {
            Connection connection = statement.getConnection();
            // field_name is matched exactly, so % and _ in it are ordinary characters.
            query = connection.prepareStatement("SELECT field_value FROM webinf WHERE field_name = ?");
            query.setString(1, field_name);
            res = query.executeQuery();
            if (res != null) {
                // An existing row is updated in place; otherwise a new row is inserted.
                if (res.next()) {
                    // The update touches every row whose name matches, so the count can exceed 1.
                    success = executeUpdate(connection, "UPDATE webinf SET field_value = ? WHERE field_name = ?", field_value, field_name);
                } else {
                    success = executeUpdate(connection, "INSERT INTO webinf (field_name,field_value)VALUES(?,?)", field_name, field_value);
                }
            } else {
                // A null result set is handled the same as no matching row.
                success = executeUpdate(connection, "INSERT INTO webinf (field_name,field_value)VALUES(?,?)", field_name, field_value);
            }
        } catch (Exception e) {
            // Any failure leaves success at 0, so the method returns false.
            log.error("Failed to set webinf parameter " + field_name + "=" + field_value, e);
        } finally {
            // The result set is closed before the statement that produced it.
            Db.closeQuietly(res);
            Db.closeQuietly(query);
        }
        if (success > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs a parameterised update, binding the values in order.
     */
    private static int executeUpdate(Connection connection, String sql, String... values) throws SQLException {
        // Placeholders are bound 1-based in the order of values, so callers pass them in the SQL's
        // order, e.g. value then name for UPDATE.
        try (PreparedStatement update = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                update.setString(i + 1, values[i]);
            }
            return update.executeUpdate();
        }
    }

    /**
     * Retrieves a name value pair based on the original SQL functionality and interaction with 'webinf' table.
     *
     * @param statement a database connection statement
     * @param field_name search field name
     * @param field_value unused variable
     * @return value from webinf table where search field name is matched, null if absent or on database error
     */
    public static String getParameter(Statement statement, String field_name, String field_value) {
        // The statement is used only to reach its connection; field_value is not read.
        try (PreparedStatement query = statement.getConnection().prepareStatement("SELECT field_value FROM webinf where field_name = ?")) {
            query.setString(1, field_name);
            ResultSet res = query.executeQuery();
            // Only the first matching row is read.
            if (res.next()) {
                if (res.getString(1) == null) {
                    return null;
                } else {
                    return res.getString(1);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            // Errors are swallowed, so a database failure looks the same as an absent name.
            return null;
        }
    }

}
