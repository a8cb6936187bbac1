package nl.knowledgeplaza.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Replaces the knowledgeplaza utility library's FileUtil (no registry serves it); hands on to commons-io.
 */
public class FileUtil
{
  public static void copyURLToFile(URL pSource, File pDestination) throws IOException
  {
    FileUtils.copyURLToFile(pSource, pDestination);
  }
}
