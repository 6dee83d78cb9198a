// Stand-in for the Expresso framework's DBConnectionPool, which no registry serves: one pool that
// opens JDBC connections with the configured settings and closes them all on clean.
package com.jcorporate.expresso.core.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBConnectionPool
{
  static DBConnectionPool fInstance;

  String fUrl;
  String fUser;
  String fPassword;
  List<Connection> fConnections = new ArrayList<>();

  DBConnectionPool(String url, String user, String password)
  {
    fUrl = url;
    fUser = user;
    fPassword = password;
  }

  public static void initialize(String url, String user, String password)
  {
    fInstance = new DBConnectionPool(url, user, password);
  }

  public static DBConnectionPool getInstance()
  {
    return fInstance;
  }

  public synchronized DBConnection getConnection() throws SQLException
  {
    Connection con = DriverManager.getConnection(fUrl, fUser, fPassword);
    fConnections.add(con);
    return new DBConnection(con);
  }

  public synchronized void clean() throws SQLException
  {
    for (Connection con : fConnections)
    {
      con.close();
    }
    fConnections.clear();
  }
}
