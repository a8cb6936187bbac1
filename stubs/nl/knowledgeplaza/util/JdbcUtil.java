package nl.knowledgeplaza.util;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Replaces the knowledgeplaza utility library's JdbcUtil (no registry serves it).
 */
public class JdbcUtil
{
  /**
   * Closes the statement quietly; null is allowed
   */
  public static void close(Statement pStatement)
  {
    if (pStatement == null)
    {
      return;
    }
    try
    {
      pStatement.close();
    }
    catch (SQLException e) { }
  }
}
