package nl.knowledgeplaza.util.pool;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Replaces the knowledgeplaza utility library's JdbcConnectionPool (no registry serves it);
 * the pooling is commons-dbcp2's. Connections come out with auto-commit off.
 */
public class JdbcConnectionPool
{
  private final BasicDataSource iDataSource = new BasicDataSource();

  JdbcConnectionPool(String pDriver, String pUrl, String pUser, String pPassword)
  {
    iDataSource.setDriverClassName(pDriver);
    iDataSource.setUrl(pUrl);
    iDataSource.setUsername(pUser);
    iDataSource.setPassword(pPassword);
    iDataSource.setDefaultAutoCommit(false);
  }

  public Connection borrowConnection() throws SQLException
  {
    return iDataSource.getConnection();
  }

  /**
   * Hands the connection back to the pool; null is allowed
   */
  public void returnConnection(Connection pConnection)
  {
    if (pConnection == null)
    {
      return;
    }
    try
    {
      pConnection.close();
    }
    catch (SQLException e) { }
  }
}
