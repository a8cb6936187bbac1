package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Replaces the knowledgeplaza utility library's ConfigurationProperties (no registry serves it):
 * the settings, read once from configuration.properties on the classpath.
 * Being Properties, a value can be set or removed at run time.
 */
public class ConfigurationProperties extends Properties
{
  private static final  long                      serialVersionUID = 1L;
  private static        ConfigurationProperties   iInstance;

  public static synchronized ConfigurationProperties get()
  {
    if (iInstance == null)
    {
      iInstance = new ConfigurationProperties();
      try (InputStream lIn = ConfigurationProperties.class.getResourceAsStream("/configuration.properties"))
      {
        if (lIn != null)
        {
          iInstance.load(lIn);
        }
      }
      catch (IOException e)
      {
        throw new IllegalStateException("Cannot read configuration.properties", e);
      }
    }
    return iInstance;
  }

  /**
   * @return the setting, or null when it is not set
   */
  public String get(String pKey)
  {
    return getProperty(pKey);
  }
}
