package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

/**
 * Replaces the knowledgeplaza utility library's Log4jUtil (no registry serves it).
 */
public class Log4jUtil
{
  /**
   * @return a log4j Logger named after the class that calls this
   */
  public static Logger createLogger()
  {
    return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
  }
}
