package nl.evlavel.cheyenne.stub;

import java.io.IOException;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the Cheyenne server, which cannot be had here. CheyenneServerContent asks it for
 * pages at CONTEXT/cheyenne; this one answers text/xml built from the request it got: the session
 * id (a session is made, so that a JSESSIONID cookie is set) and every request parameter.
 */
@WebServlet("/cheyenne")
public class CheyenneServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
  {
    StringBuilder lXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    lXml.append("<cheyenne sid=\"").append(escape(pRequest.getSession().getId())).append("\">\n");
    for (Map.Entry<String, String[]> lParameter : pRequest.getParameterMap().entrySet())
    {
      for (String lValue : lParameter.getValue())
      {
        lXml.append("  <param name=\"").append(escape(lParameter.getKey())).append("\">");
        lXml.append(escape(lValue)).append("</param>\n");
      }
    }
    lXml.append("</cheyenne>\n");

    pResponse.setContentType("text/xml");
    pResponse.setCharacterEncoding("UTF-8");
    pResponse.getWriter().write(lXml.toString());
  }

  private static String escape(String pText)
  {
    return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
