package nl.teltemex.ventureplan2.servlets;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.evlavel.cheyenne.daemon.utils.CheyenneServerContent;
import nl.evlavel.cheyenne.daemon.utils.DocStore;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.FileUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.teltemex.ventureplan2.VPTask;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;

/**
 * This servlet is responsible to collect tasks that needs to be executed,
 * executing the task and including a given url.
 * 
 */
public class TaskServlet extends HttpServlet {

    private static final long     serialVersionUID = 1L;
    public static final String    SOURCECODE_VERSION = "$Revision: 1.2 $";
    private static Logger         log4j            = Log4jUtil.createLogger();

    /**
     * Process the HTTP Get request.
     */
    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        int      lTaskId     = 0;
        String   lUrl        = null;

        if (request.getParameter("task_id") != null)
        {
            // A non-numeric task_id throws NumberFormatException before any task runs.
            lTaskId = Integer.parseInt(request.getParameter("task_id"));
            
            if (request.getParameter("next_url") != null)
            {
                lUrl = request.getParameter("next_url");
            }
            else
            {
                throw new ServletException("No next_url set");
            }

            // the protected folders WEB-INF and META-INF are not to be included
            if (URLDecoder.decode(lUrl.split("\\?")[0], "UTF-8").matches("(?is)(.*/)?(WEB|META)-INF([/;].*)?"))
            {
                // The check uses only the path before '?', URL-decoded and case-insensitive, so
                // "/a/web-inf/x.jsp" and "/a/%57EB-INF;x" are both rejected. Every parameter check
                // throws before execute, so a rejected request never runs a task.
                throw new ServletException("Invalid next_url");
            }
        }
        else
        {
            throw new ServletException("No task_id set");
        }

        // execute the task
        this.execute(lTaskId,request);
        
        // Set content type
        response.setContentType("text/xml");

        // include the given path
        RequestDispatcher rd = request.getRequestDispatcher(lUrl);
        // The task runs before the include, so the included page sees the status it set.
        rd.include(request, response);
    }

    /**
     * Process the HTTP Post request.
     */
    public void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * execute the task
     * @param  pTaskId id of task
     * @param  request HTTP servlet request
     */
    private void execute(int pTaskId, HttpServletRequest request) {
        // get the task
        VPTask lTask = VPTask.getTask(pTaskId);
        
        if (lTask == null) {
            // An unknown task id sets no status, but the next_url page is still included.
            return;
        }
        
        String sid = null;
        boolean lOk = true;
        File lAttachment = null;
        try {
            // prepare attachment
            String lAttachmentName = lTask.getFilename();
            // File.createTempFile needs a prefix of at least three characters, otherwise it throws
            // IllegalArgumentException, which is not caught here. On IOException lAttachment stays
            // null and the store step is skipped.
            lAttachment = File.createTempFile(lAttachmentName, ".tmp", null);
        } catch (IOException e) {
            log4j.error(e);
        }

        if (lTask.getTask_type().equals("doccopy")) {
            // do a simple docstore copy
            try {
                String lDocstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE");
                // getSession() creates a session if the request has none.
                sid = request.getSession().getId();
                // The docstore base is joined by plain concatenation after %sid% is replaced: base
                // "B" with url "/doc?s=%sid%" and sid "A1" gives "B/doc?s=A1".
                String lUrl = lDocstoreBase + lTask.getUrl().replace("%sid%", sid);
                // copy file from docstore to local disk
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Do doccopy for url " + lUrl);
                }
                FileUtil.copyURLToFile(new URL(lUrl), lAttachment);
                lOk = true;
            } catch (MalformedURLException e) {
                log4j.error(e.getMessage());
                lOk = false;
                lTask.setStatus(8);
            } catch (IOException e) {
                log4j.error(e.getMessage());
                lOk = false;
                lTask.setStatus(8);
            }
        } else {
            // fetch the content from the Cheyenne server into the attachment
            CheyenneServerContent lCheyenneContent = new CheyenneServerContent(request, lTask.getUrl(), "text/xml", lAttachment);
            // This branch takes its session id from the Cheyenne content, not from the request
            // session.
            sid = lCheyenneContent.iSessionID;
            lOk = lCheyenneContent.isOk();
        }

        if (lAttachment != null && lOk) {
            // store in documentstore
            try {
                DocStore lDocstore = new DocStore(sid);
                Part[] lParts = new Part[] { new StringPart("URL", lTask.getUrl()), new StringPart("sid", sid),
                        new StringPart("P_DOC_ID", "" + lTask.getDoc_id()),
                        new FilePart(lAttachment.getName(), lTask.getFilename(), lAttachment) };
                // Status 1 means the document was stored, and 8 means storing failed.
                lTask.setStatus(lDocstore.Store(lAttachment, lAttachment.getName(), lParts, lTask.getDocstore_path()) ? 1 : 8);
            } catch (IOException e) {
                log4j.error(e);
                lTask.setStatus(8);
            }
        } else {
            // do nothing, tasks cannot be executed, check why for example session has passed
            lTask.setStatus(9);
        }
    }

}
