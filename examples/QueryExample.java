/*
 * Connects with the JDBC URL given as the first argument, or a built-in default when none is
 * given. It runs a fixed three-row query, prints the server's product version, then prints each
 * row as label=value pairs.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/** Connects through DriverManager, runs a query and prints its rows. */
public class QueryExample {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "jdbc:fluidquery:sparksql://127.0.0.1:10000;user=demo;password=demo";
        // The try-with-resources closes the result set, then the statement, then the connection,
        // even when printing throws.
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("select id, concat('row ', id) as label from range(3)")) {
            System.out.println("Connected to " + connection.getMetaData().getDatabaseProductVersion());
            ResultSetMetaData columns = rows.getMetaData();
            while (rows.next()) {
                StringBuilder line = new StringBuilder();
                // Columns are numbered from 1, so the loop runs up to getColumnCount inclusive.
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    line.append(i > 1 ? ", " : "").append(columns.getColumnLabel(i)).append('=').append(rows.getString(i));
                }
                System.out.println(line);
            }
        }
    }
}
