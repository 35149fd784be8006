/*
 * Opens one JDBC connection to an Apache Derby database and holds a Statement on it. It tries the
 * Derby network client on localhost first and, if that fails, the embedded driver on the database
 * path. The type code picks the user and password, with the same mapping on both paths. Progress
 * and failures go to the main window's appendOutput. If both attempts fail, the connection and
 * statement stay null, so getConnection and getStatement can return null.
 */
package com.bradano.derbymanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.apache.derby.jdbc.ClientDataSource;

public final class DatabaseConnection {
    
    private Connection connection = null;
    private Statement statement = null;
    
    private DerbyManagerFrame mainWindow = null;
    
    private static SimpleDateFormat stdDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public DatabaseConnection(String databasePath, int type, DerbyManagerFrame mainWindow){
        
        // Set first because both connect methods write to the main window's output.
        this.mainWindow = mainWindow;
        
            try{
                connection = connectNetworked("localhost", databasePath,1527, type);

                if (connection == null){
                    // Null means both the network and embedded attempts failed; the throw sends
                    // that case to the single message below.
                    throw new Exception();
                }
                // The network path has already created the statement; after an embedded connection
                // it is still null, so it is made here.
                if (statement == null){
                    statement = this.connection.createStatement();
                }

                if (statement == null){
                    throw new Exception();
                }
            }
            catch (Exception e){
                
                    mainWindow.appendOutput("No database found.");
                    return;
            }
 
    }
    
      public final Statement getStatement() {
        return statement;
    }
    
    // falls back to an embedded connection when no network server answers
    private Connection connectNetworked(String server,String databaseName, int portNumber, int serverType){
        
        if (server.length() == 0){
            server = "localhost";
        }
        Connection conn = null;
        ClientDataSource ds = null;
        try{      
        ds = new ClientDataSource();
        ds.setDatabaseName(databaseName);
        
        // 0 and 1 share one fixed account and 2 and 3 each have their own. 4 takes the custom user
        // and password from static fields of DerbyManagerFrame, and any other value sends no
        // credentials.
        switch(serverType){
            case 0: case 1:
                ds.setUser("x9c24hagy");
                ds.setPassword("INSIGHT_DB_PASSWORD_PLACEHOLDER");
                break;
            case 2:
               ds.setUser("EMBEDDED");
               ds.setPassword("EMBEDDED_DB_PASSWORD_PLACEHOLDER");
               break;
            case 3:
                ds.setUser("LIC");
                ds.setPassword("LIC_DB_PASSWORD_PLACEHOLDER");
                break;
                
           case 4:
                // custom credentials held by the main window
                ds.setUser(DerbyManagerFrame.customUser);
                ds.setPassword(DerbyManagerFrame.customPassword);
                 
           default:
           break;
            
        }
        ds.setServerName(server);
        
        // 1527 is the Derby network server's default port.
        ds.setPortNumber(1527);
        conn = ds.getConnection();
        
        if (conn == null){
            throw new Exception(" Null conn"); 
        }
        statement = conn.createStatement(); 
        mainWindow.appendOutput("Connected to networked Derby database engine.");  
        }
        
     catch (Exception e){
         // Any failure in the try block, such as no server listening or rejected credentials,
         // retries the same database name in embedded mode.
         mainWindow.appendOutput("Networked database not available, trying embedded connection");
         conn = connectEmbedded(databaseName, serverType);
          }
    return conn;
    }
    
    
    private Connection connectEmbedded(String databaseName, int serverType) {

        Connection conn = null;
        Properties dbProps = new Properties();
        try {
            switch (serverType) {
                case 0:
                case 1:
                    dbProps.put("user", "x9c24hagy");
                    dbProps.put("password", "INSIGHT_DB_PASSWORD_PLACEHOLDER");
                    break;
                case 2:
                    dbProps.put("user", "EMBEDDED");
                    dbProps.put("password", "EMBEDDED_DB_PASSWORD_PLACEHOLDER");
                    break;
                case 3:
                    dbProps.put("user", "LIC");
                    dbProps.put("password", "LIC_DB_PASSWORD_PLACEHOLDER");
                    break;
                case 4:
                    // custom credentials held by the main window, as on the network path
                    dbProps.put("user", DerbyManagerFrame.customUser);
                    // Properties rejects null values, so if the custom fields are unset this
                    // attempt throws and returns null.
                    dbProps.put("password", DerbyManagerFrame.customPassword);
                default:
                    break;
            }

            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");

            mainWindow.appendOutput("Connection string: 'jdbc:derby:" + databaseName + ";create=false'");
            // create=false makes Derby fail, rather than create an empty database, when no
            // database exists at the path.
            conn = DriverManager.getConnection("jdbc:derby:" + databaseName + ";create=false", dbProps);

            // Opening and closing a throwaway statement checks that the connection works before it
            // is returned.
            Statement stmt = conn.createStatement();
            stmt.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
            
        }
        return conn;
    }

    public final Connection getConnection(){
        return connection;
    }
    
}
