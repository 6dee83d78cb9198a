// Stand-in for the Expresso framework's DBConnection, which no registry serves: one JDBC
// connection handed out by DBConnectionPool.
package com.jcorporate.expresso.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DBConnection
{
  Connection fConnection;

  DBConnection(Connection con)
  {
    fConnection = con;
  }

  public void execute(String sql) throws SQLException
  {
    try (Statement stmt = fConnection.createStatement())
    {
      stmt.execute(sql);
    }
  }
}
