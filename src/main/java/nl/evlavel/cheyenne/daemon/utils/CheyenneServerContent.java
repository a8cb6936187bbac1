package nl.evlavel.cheyenne.daemon.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Fetches one response from the Cheyenne servlet over HTTP. All instances share one static
 * HttpClient, so cookies such as JSESSIONID carry over from request to request. The outcome is
 * read through isOk, getStatus and getContent.
 */
public class CheyenneServerContent
{
  private static final  long      serialVersionUID = 1L;
  public   final  static String   SOURCECODE_VERSION = "$Revision: 1.1 $";

  private static  Logger          log4j = Log4jUtil.createLogger();
  private static HttpClient       client;

  public  String                  iSessionID;

  private String                  iContent;
  private String                  iStatus;
  private boolean                 iOk;

	/**
	 * Class Constructor
	 * 
	 * @param pRequest
   * @param pExpectedContentType
   */
	public CheyenneServerContent(String pRequest, String pExpectedContentType)
	{
    String lHost       = ConfigurationProperties.get().get("Cheyenne.host");
    String lPort       = ConfigurationProperties.get().get("Cheyenne.port");
    String lContext    = ConfigurationProperties.get().get("Cheyenne.context");
    String lUser       = ConfigurationProperties.get().get("Cheyenne.username");
    String lPassword   = ConfigurationProperties.get().get("Cheyenne.password");

    // Get whole body as string
    String lResponse   = "";
    String lRequest    = "http://"+lHost+":"+lPort+"/"+lContext+"/cheyenne?"+pRequest;

    //Add username and password if needed
    if (lUser != null && lPassword != null)
    {
      lRequest += "&_username="+lUser+"&_passwd="+lPassword;
    }

    GetMethod get     = new GetMethod(lRequest);

    // Note: Cookies are sent along as with any web browser, since we're using the same HttpClient-instance.

    // Do we have a HttpClient already? If not, make one
    if (client == null)	{	client  = new HttpClient(new MultiThreadedHttpConnectionManager());	}

    try
    {
      String      lContentType;

      // The HTTP status code is not checked; only the Content-Type below decides success.
      client.executeMethod(get);

      // Content-type gets returned on the header ("null" when there is none)...
      lContentType = "" + get.getResponseHeader("Content-Type");


      // JSESSIONID gets returned as Cookie:
      setSessionID();

      // if expected page is encountered, get the actual site-content and save it in property Content
      if (lContentType.indexOf(pExpectedContentType) != -1)
			{
				// Get Data as stream
				byte[] b  = new byte[1024];
				// Reached when pExpectedContentType occurs anywhere in the header text. So
				// "text/xml" also matches "text/xml; charset=UTF-8".
				InputStream in = get.getResponseBodyAsStream();
				// The body is buffered whole and decoded once, so a multi-byte character split
				// across two 1024-byte reads still decodes correctly.
				ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
				int len;

				while ((len = in.read(b)) != -1)
				{
					lBytes.write(b, 0, len);
				}
				in.close();
				// decode the whole body in the response's character set
				lResponse = lBytes.toString(get.getResponseCharSet());

				setOk(true);
			}
			// Any other content returned is 'null'
			else
			{
				// A type mismatch leaves content null, so callers can test getContent() as well as
				// isOk().
				lResponse = null;

        setOk(false);
        setStatus("Invalid Content");
      }
    }
    catch (HttpException e) { log4j.error(e); setOk(false); setStatus(e.getMessage()); }
    catch (IOException e)   { log4j.error(e); setOk(false); setStatus(e.getMessage()); }
    finally
    {
      // Returns the connection to the shared multithreaded manager on every path; otherwise later
      // requests could block waiting for a free connection.
      get.releaseConnection();
    }

    // This runs after every outcome. After an HTTP or I/O error, content is the initial "" and not
    // null.
    setContent(lResponse);

  }
	/**
	 * Class constructor
	 * 
	 * @param request
	 * @param pRequest
	 * @param pExpectedContentType
	 * @param dest
	 */
	public CheyenneServerContent(HttpServletRequest request, String pRequest, String pExpectedContentType, File dest)
	{
    String lHost       = ConfigurationProperties.get().get("Cheyenne.host");
    // Unset host, port or context fall back to this server's own values, so the call goes back
    // into the same web application.
    if (lHost == null)  {  lHost = request.getLocalName();  }
    String lPort       = ConfigurationProperties.get().get("Cheyenne.port");
    if (lPort == null)  {  lPort = ""+request.getLocalPort();  }
    String lContext    = ConfigurationProperties.get().get("Cheyenne.context");
    if (lContext == null)  {  lContext = request.getContextPath();  }
    String lUser       = ConfigurationProperties.get().get("Cheyenne.username");
    String lPassword   = ConfigurationProperties.get().get("Cheyenne.password");


    // retrieve the session ID from the request (and save it in the object so it's automatically
    // available for us 'higher-up')
    iSessionID = request.getSession().getId();

    // No "/" is inserted before the context here, unlike the other constructor. getContextPath
    // supplies its own leading slash, so a configured Cheyenne.context must include one for this
    // form.
    String lRequest    = "http://"+lHost+":"+lPort+lContext+"/cheyenne";

    if (iSessionID != null)
    {
      // The path parameter must come before "?" so the container binds the request to the caller's
      // session.
      lRequest += ";jsessionid="+iSessionID;
    }

    lRequest += "?"+pRequest;

    //Add username and password if needed
    if (lUser != null && lPassword != null)
    {
      lRequest += "&_username="+lUser+"&_passwd="+lPassword;
    }

    GetMethod get     = new GetMethod(lRequest);

    // Note: Cookies are sent along as with any web browser, since we're using the same HttpClient-instance.

    // Do we have a HttpClient already? If not, make one
    if (client == null)	{	client  = new HttpClient(new MultiThreadedHttpConnectionManager());	}


    try
    {
      String      lContentType;

      client.executeMethod(get);

      // Content-type gets returned on the header ("null" when there is none)...
      lContentType = "" + get.getResponseHeader("Content-Type");


      // JSESSIONID gets returned as Cookie:
      setSessionID();


      if (log4j.isInfoEnabled()) log4j.info("Got contenttype: "+lContentType);

      // if expected page is encountered, write the actual site-content to the destination file
      if (lContentType.indexOf(pExpectedContentType) != -1)
			{
        DataOutputStream data_out = null;
        // The file is opened only after the type matches, so a wrong response never creates or
        // truncates dest.
        FileOutputStream file_out = new FileOutputStream(dest);

        // Write the whole content to the destination file
        data_out = new DataOutputStream(file_out);

        byte[]        b   = new byte[1024];
        InputStream   in  = get.getResponseBodyAsStream();
        int           len;

        // Run through stuff, saving binary data.
        while((len = in.read(b)) != -1)
        {
            // Raw bytes are copied without charset decoding, so binary content arrives unchanged.
            data_out.write(b,0,len);
        }

        in.close();
        // DataOutputStream does no buffering, so closing the underlying file stream is enough to
        // flush every byte.
        file_out.close();

        setOk(true);
			}
			// Any other content returned is 'null'
			else
			{
        setOk(false);
        setStatus("Invalid Content");

        // On a mismatch the body is kept as text in content, for example an error page, while
        // status reads "Invalid Content".
        iContent = get.getResponseBodyAsString();

        log4j.error("Invalid content, got type: "+lContentType+", expected: "+pExpectedContentType);
      }
    }
    catch (FileNotFoundException e) { log4j.error(e); setOk(false);  return; }
    catch (HttpException e)         { log4j.error(e); setOk(false); setStatus(e.getMessage()); return; }
    catch (IOException e)           { log4j.error(e); setOk(false); setStatus(e.getMessage()); return; }
    finally
    {
      // Runs also after the early returns in the catch blocks. A FileNotFoundException for dest
      // sets isOk false but leaves status unchanged.
      get.releaseConnection();
    }
  }

  /**
   * @return Returns the Content.
   */
  public String getContent()
  {
    return iContent;
  }

  /**
   * @param content The Content to set.
   */
  public void setContent(String content)
  {
    iContent = content;
  }

  /**
   * @return Returns the Status.
   */
  public String getStatus()
  {
    return iStatus;
  }
  /**
   * @param status The Status to set.
   */
  public void setStatus(String status)
  {
    iStatus = status;
  }
  /**
   * @return Returns the Ok.
   */
  public boolean isOk()
  {
    return iOk;
  }
  /**
   * @param ok The Ok to set.
   */
  public void setOk(boolean ok)
  {
    iOk = ok;
  }
  /**
   * Takes the session ID from the JSESSIONID cookie of the shared client
   */
  public void setSessionID()
  {
    // Reads the static client's cookie store, so the value may come from any earlier request by
    // any instance. If several JSESSIONID cookies are stored, the last one in the array wins.
    if (client != null)
    {
      HttpState   lState      = client.getState();
      Cookie[]    lCookies    = lState.getCookies();

      for (Cookie lCookie: lCookies)
      {
        if (lCookie.getName().equals("JSESSIONID"))
        {
          iSessionID = lCookie.getValue();
        }
      }
    }
  }
  
}
