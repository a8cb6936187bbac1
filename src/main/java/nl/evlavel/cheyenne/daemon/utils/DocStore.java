/*
 * Uploads a document to a document store by posting multipart form parts over HTTP to a URL built
 * from the DOCSTORE_BASE setting plus a caller-given path, and reports success from the response
 * status alone.
 */
package nl.evlavel.cheyenne.daemon.utils;

import java.io.File;
import java.io.IOException;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.log4j.Logger;

public class DocStore
{
  private static final  long      serialVersionUID = 1L;
  public   final  static String   SOURCECODE_VERSION = "$Revision: 1.1 $";

  private static  Logger          log4j = Log4jUtil.createLogger();
  private static HttpClient       client;
  private String iSessionID;

  
  public DocStore(String sessionId) 
  { 
	  iSessionID = sessionId;
  }

  
  /**
   * The path is appended to DOCSTORE_BASE as it stands, so it must carry its own separator. A
   * status below 400 returns true: 200 or 302 give true, 404 or 500 give false. An I/O failure in
   * the request propagates as IOException.
   */
  public boolean Store(File doc, String filename, Part[] postvars, String path) throws IOException
  {
    String lDocstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE")+path;

    // One client with a multithreaded connection manager is created on first use and shared by
    // every DocStore.
    if (client == null)
	{
		client  = new HttpClient(new MultiThreadedHttpConnectionManager());
	}


    PostMethod post   = new PostMethod(lDocstoreBase);

    // Send the given parts as a multipart request
    post.setRequestEntity(new MultipartRequestEntity(postvars, post.getParams() ));
    int lStatus = client.executeMethod(post);
    // The response body is never read; only the status code decides the result.
    post.releaseConnection();

    // an HTTP error status means the document was not stored
    return lStatus < HttpStatus.SC_BAD_REQUEST;
  }
}
