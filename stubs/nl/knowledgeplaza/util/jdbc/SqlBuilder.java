package nl.knowledgeplaza.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Replaces the knowledgeplaza utility library's SqlBuilder (no registry serves it).
 */
public class SqlBuilder
{
  private final StringBuilder iSql = new StringBuilder();

  public SqlBuilder append(String pSql)
  {
    iSql.append(pSql);
    return this;
  }

  public PreparedStatement prepareStatement(Connection pConnection) throws SQLException
  {
    return pConnection.prepareStatement(iSql.toString());
  }
}
