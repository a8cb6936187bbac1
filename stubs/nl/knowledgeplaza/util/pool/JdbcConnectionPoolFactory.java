package nl.knowledgeplaza.util.pool;

import java.util.HashMap;
import java.util.Map;

import nl.knowledgeplaza.util.ConfigurationProperties;

/**
 * Replaces the knowledgeplaza utility library's JdbcConnectionPoolFactory (no registry serves it):
 * one pool per name, set by the settings NAME.driver, NAME.url, NAME.user and NAME.password.
 */
public class JdbcConnectionPoolFactory
{
  private static final Map<String, JdbcConnectionPool> iPools = new HashMap<String, JdbcConnectionPool>();

  public static synchronized JdbcConnectionPool getConnectionPool(String pName)
  {
    JdbcConnectionPool lPool = iPools.get(pName);
    if (lPool == null)
    {
      ConfigurationProperties lSettings = ConfigurationProperties.get();
      lPool = new JdbcConnectionPool(lSettings.get(pName + ".driver"), lSettings.get(pName + ".url"),
                                     lSettings.get(pName + ".user"), lSettings.get(pName + ".password"));
      iPools.put(pName, lPool);
    }
    return lPool;
  }
}
