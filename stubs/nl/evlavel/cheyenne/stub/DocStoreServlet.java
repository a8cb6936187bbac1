package nl.evlavel.cheyenne.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Stand-in for the document store at DOCSTORE_BASE, which cannot be had here.
 * POST DOCSTORE_BASE/PATH (multipart, as DocStore sends it) saves each file part as PATH/its file name
 * in the folder docstore under java.io.tmpdir; GET DOCSTORE_BASE/PATH/NAME serves it back, 404 when not held.
 */
@WebServlet("/docstore/*")
@MultipartConfig
public class DocStoreServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private static final File FOLDER           = new File(System.getProperty("java.io.tmpdir"), "docstore");

  protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException
  {
    File lDirectory = new File(FOLDER, pRequest.getPathInfo() == null ? "" : pRequest.getPathInfo());
    for (Part lPart : pRequest.getParts())
    {
      if (lPart.getSubmittedFileName() != null)
      {
        lDirectory.mkdirs();
        try (InputStream lIn = lPart.getInputStream())
        {
          Files.copy(lIn, new File(lDirectory, lPart.getSubmittedFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
  {
    File lFile = new File(FOLDER, pRequest.getPathInfo() == null ? "" : pRequest.getPathInfo());
    if (!lFile.isFile())
    {
      pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    pResponse.setContentType(getServletContext().getMimeType(lFile.getName()));
    Files.copy(lFile.toPath(), pResponse.getOutputStream());
  }
}
