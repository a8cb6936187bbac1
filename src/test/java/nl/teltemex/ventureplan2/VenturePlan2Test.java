/*
 * Starts the web application in an embedded Jetty server on a free port and creates the vp_task
 * table first, then drives it over HTTP the way a scheduler would. Each test inserts rows into
 * vp_task by plain JDBC, calls the /task servlet with a task_id and next_url, then checks
 * task_status and the files the /docstore servlet holds. The static server, base URL and the
 * settings singleton are shared by all tests. The table is emptied before each test, and the
 * Cheyenne host, port and context settings are removed after it.
 */
package nl.teltemex.ventureplan2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.evlavel.cheyenne.daemon.utils.CheyenneServerContent;
import nl.evlavel.cheyenne.daemon.utils.DocStore;
import nl.knowledgeplaza.util.ConfigurationProperties;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the web application as the container does (src/main/webapp, its web.xml and the annotated
 * stand-ins) on a free port, against the PostgreSQL table vp_task made from src/main/sql/vp_task.sql.
 */
public class VenturePlan2Test
{
  /**
   * The web application loads classes parent-first, so this is the same settings object its
   * servlets read; values set here change their behaviour at run time.
   */
  private static final ConfigurationProperties SETTINGS = ConfigurationProperties.get();
  private static Server                        iServer;
  private static String                        iBase;

  @BeforeAll
  static void startWebApplication() throws Exception
  {
    // The script runs before the server starts, so vp_task exists before any request can touch it.
    update(new String(Files.readAllBytes(Paths.get("src/main/sql/vp_task.sql")), StandardCharsets.UTF_8));

    // Port 0 lets the system choose a free port; the real port is read back from getURI once the
    // server is running.
    iServer = new Server(0);
    Configuration.ClassList.setServerDefault(iServer).addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
    WebAppContext lWebApp = new WebAppContext("src/main/webapp", "/ventureplan2");
    lWebApp.setExtraClasspath("target/classes");
    // Parent-first class loading is what makes the web application and this test share static
    // state such as the settings.
    lWebApp.setParentLoaderPriority(true);
    iServer.setHandler(lWebApp);
    iServer.start();

    iBase = "http://localhost:" + iServer.getURI().getPort() + "/ventureplan2";
    // This is set only after start, because the port is unknown before; document store requests
    // then go to the /docstore servlet of this same application.
    SETTINGS.setProperty("DOCSTORE_BASE", iBase + "/docstore");
  }

  @AfterAll
  static void stopWebApplication() throws Exception
  {
    iServer.stop();
  }

  @BeforeEach
  void clearTasks() throws SQLException
  {
    // Each test starts with an empty table, so getTasks and status see only rows the test itself
    // made.
    update("DELETE FROM vp_task");
  }

  @AfterEach
  void unsetCheyenne()
  {
    // Removing these stops one test's Cheyenne target leaking into the next; tests that never set
    // them rely on their absence.
    SETTINGS.remove("Cheyenne.host");
    SETTINGS.remove("Cheyenne.port");
    SETTINGS.remove("Cheyenne.context");
  }

  // ---- the jobs

  @Test
  void cheyenneTaskStoresThePageAndIncludesNextUrl() throws Exception
  {
    // The random run value makes the stored page unique to this run, since the docstore folder
    // under java.io.tmpdir outlives a run.
    String lRun = UUID.randomUUID().toString();
    // "now()" is passed as an SQL expression, not a quoted literal.
    int lTaskId = insertTask("report", "page=report&run=" + lRun, "/reports", "report.xml", "now()");

    HttpURLConnection lResponse = call("/task?task_id=" + lTaskId + "&next_url=/cheyenne?page=done");

    assertEquals(200, lResponse.getResponseCode());
    assertEquals("text/xml", lResponse.getContentType());
    assertTrue(body(lResponse).contains("<param name=\"page\">done</param>"));
    // Status 1 marks the task as run successfully.
    assertEquals(1, status(lTaskId));
    String lStored = body(call("/docstore/reports/report.xml"));
    assertTrue(lStored.contains("<param name=\"page\">report</param>"), lStored);
    assertTrue(lStored.contains("<param name=\"run\">" + lRun + "</param>"), lStored);

    // the task is no longer pending: nothing runs, next_url is still included
    update("UPDATE vp_task SET url='page=other' WHERE task_id=" + lTaskId);
    // The url was changed, so running the task again would store a page without this run value;
    // the next line checks that the stored file is byte for byte the same.
    assertTrue(body(call("/task?task_id=" + lTaskId + "&next_url=/cheyenne?page=again")).contains("again"));
    assertEquals(lStored, body(call("/docstore/reports/report.xml")));
  }

  @Test
  void concurrentTasksStoreTheirOwnPages() throws Exception
  {
    String lRun = UUID.randomUUID().toString();
    List<Callable<Integer>> lCalls = new ArrayList<Callable<Integer>>();
    for (int i = 0; i < 8; i++)
    {
      int lTaskId = insertTask("report", "page=report&run=" + lRun + i, "/concurrent", "run" + i + ".xml", "now()");
      // Each lambda captures its own lTaskId from the current iteration; response codes are
      // returned but not asserted.
      lCalls.add(() -> call("/task?task_id=" + lTaskId + "&next_url=/cheyenne").getResponseCode());
    }
    ExecutorService lThreads = Executors.newFixedThreadPool(lCalls.size());
    // invokeAll blocks until all eight calls have finished, so the checks below see every task
    // completed.
    lThreads.invokeAll(lCalls);
    lThreads.shutdown();

    for (int i = 0; i < lCalls.size(); i++)
    {
      assertTrue(body(call("/docstore/concurrent/run" + i + ".xml")).contains("<param name=\"run\">" + lRun + i + "</param>"));
    }
  }

  @Test
  void doccopyTaskCopiesAStoredDocument() throws Exception
  {
    String lName = UUID.randomUUID() + ".xml";
    File lSource = File.createTempFile("source", ".xml");
    Files.write(lSource.toPath(), ("<doc>" + lName + "</doc>").getBytes(StandardCharsets.UTF_8));
    // The source document goes into the store under /originals first, so the doccopy task has
    // something to copy.
    new DocStore(null).Store(lSource, lName, new Part[] { new FilePart("file", lName, lSource) }, "/originals");
    int lTaskId = insertTask("doccopy", "/originals/" + lName + "?sid=%sid%", "/copies", lName, "now()");

    body(call("/task?task_id=" + lTaskId + "&next_url=/cheyenne?page=done"));

    assertEquals(1, status(lTaskId));
    assertEquals("<doc>" + lName + "</doc>", body(call("/docstore/copies/" + lName)));
  }

  @Test
  void getTasksListsOnlyPendingTasksOldestFirst() throws Exception
  {
    // Dates are quoted literals so the order is fixed: b is then marked done, leaving c (February)
    // before a (March).
    int lNewest = insertTask("report", "page=a", "/a", "a.xml", "'2026-03-01'");
    insertTask("report", "page=b", "/b", "b.xml", "'2026-01-01'");
    int lOldest = insertTask("report", "page=c", "/c", "c.xml", "'2026-02-01'");
    update("UPDATE vp_task SET task_status=1 WHERE url='page=b'");

    List<Integer> lIds = new ArrayList<Integer>();
    for (VPTask lTask : VPTask.getTasks())
    {
      lIds.add(lTask.getTask_id());
    }

    assertEquals(Arrays.asList(lOldest, lNewest), lIds);
  }

  @Test
  void cheyenneServerContentReadsTheConfiguredServer()
  {
    // Cheyenne is pointed at this same server and application, so requests land on the /cheyenne
    // servlet here.
    setCheyenne(iServer.getURI().getPort());
    SETTINGS.setProperty("Cheyenne.context", "ventureplan2");

    // caf%C3%A9 is percent-encoded UTF-8, which the assertion expects back as café.
    CheyenneServerContent lContent = new CheyenneServerContent("page=report&id=7&name=caf%C3%A9", "text/xml");

    assertTrue(lContent.isOk());
    assertTrue(lContent.getContent().contains("<param name=\"name\">caf\u00e9</param>"), lContent.getContent());
    assertTrue(lContent.getContent().contains("<param name=\"id\">7</param>"), lContent.getContent());
    // Jetty's cookie value is the session id with its node appended
    assertTrue(lContent.getContent().contains("sid=\"" + lContent.iSessionID.split("\\.")[0] + "\""), lContent.iSessionID);
  }

  // ---- the error paths they rest on

  @Test
  void taskServletNeedsTaskIdAndNextUrl() throws Exception
  {
    // A 500 reply makes getInputStream throw, so the message is read from getErrorStream.
    HttpURLConnection lNoTaskId = call("/task?next_url=/x");
    assertEquals(500, lNoTaskId.getResponseCode());
    assertTrue(IOUtils.toString(lNoTaskId.getErrorStream(), StandardCharsets.UTF_8).contains("No task_id set"));

    HttpURLConnection lNoNextUrl = call("/task?task_id=1");
    assertEquals(500, lNoNextUrl.getResponseCode());
    assertTrue(IOUtils.toString(lNoNextUrl.getErrorStream(), StandardCharsets.UTF_8).contains("No next_url set"));

    // A next_url into WEB-INF is refused even though both parameters are present.
    HttpURLConnection lProtected = call("/task?task_id=1&next_url=/WEB-INF/web.xml");
    assertEquals(500, lProtected.getResponseCode());
    assertTrue(IOUtils.toString(lProtected.getErrorStream(), StandardCharsets.UTF_8).contains("Invalid next_url"));
  }

  @Test
  void cheyenneServerContentRefusesAnotherOrNoContentType() throws Exception
  {
    setCheyenne(iServer.getURI().getPort());
    SETTINGS.setProperty("Cheyenne.context", "ventureplan2");

    // The /cheyenne servlet answers text/xml, so asking for application/pdf is a mismatch: the
    // result is not ok and holds no content.
    CheyenneServerContent lContent = new CheyenneServerContent("page=report", "application/pdf");

    assertFalse(lContent.isOk());
    assertEquals("Invalid Content", lContent.getStatus());
    assertNull(lContent.getContent());

    // the document store serves a file named without extension with no Content-Type
    File lUntyped = File.createTempFile("untyped", "");
    // An empty file is stored under the name cheyenne. With the context set to
    // ventureplan2/docstore/untyped, the request for CONTEXT/cheyenne fetches that file.
    new DocStore(null).Store(lUntyped, "cheyenne", new Part[] { new FilePart("file", "cheyenne", lUntyped) }, "/untyped");
    SETTINGS.setProperty("Cheyenne.context", "ventureplan2/docstore/untyped");

    assertEquals("Invalid Content", new CheyenneServerContent("page=report", "text/xml").getStatus());
  }

  @Test
  void failedTasksAreMarkedEightOrNine() throws Exception
  {
    int lPort;
    // Opening and then closing a socket on port 0 yields a port that nothing listens on once it is
    // closed.
    try (ServerSocket lSocket = new ServerSocket(0))
    {
      lPort = lSocket.getLocalPort();
    }
    setCheyenne(lPort);    // Cheyenne.context unset: TaskServlet's own context path
    int lUnreachable = insertTask("report", "page=report", "/reports", "unreachable.xml", "now()");
    // This random name was never stored, so the copy source cannot be fetched.
    int lMissing = insertTask("doccopy", "/originals/" + UUID.randomUUID() + ".xml?sid=%sid%", "/copies", "missing.xml", "now()");

    body(call("/task?task_id=" + lUnreachable + "&next_url=/cheyenne"));
    body(call("/task?task_id=" + lMissing + "&next_url=/cheyenne"));

    assertEquals(9, status(lUnreachable));
    assertEquals(9, status(lMissing));

    // a docstore_path without its leading slash is no path of the document store, which answers 404
    SETTINGS.remove("Cheyenne.port");
    // The test expects 8 here, where the document store refuses the path. Above it expects 9,
    // where the content itself could not be obtained.
    int lRefused = insertTask("report", "page=report", "reports", "refused.xml", "now()");
    body(call("/task?task_id=" + lRefused + "&next_url=/cheyenne"));
    assertEquals(8, status(lRefused));
  }

  // ---- helpers

  private static void setCheyenne(int pPort)
  {
    SETTINGS.setProperty("Cheyenne.host", "localhost");
    SETTINGS.setProperty("Cheyenne.port", "" + pPort);
  }

  private static Connection connect() throws SQLException
  {
    // The connection uses the same NAME.url, NAME.user and NAME.password keys as the pool, under
    // the name in defaultJdbcConnectionName. DriverManager connections start in auto-commit mode,
    // so each change is visible to the web application at once.
    String lPool = SETTINGS.get("defaultJdbcConnectionName");
    return DriverManager.getConnection(SETTINGS.get(lPool + ".url"), SETTINGS.get(lPool + ".user"), SETTINGS.get(lPool + ".password"));
  }

  private static void update(String pSql) throws SQLException
  {
    try (Connection lConnection = connect())
    {
      lConnection.createStatement().executeUpdate(pSql);
    }
  }

  /**
   * pSubmitted is inserted unquoted because it is an SQL expression; RETURNING task_id lets
   * executeQuery read back the generated id.
   */
  private static int insertTask(String pType, String pUrl, String pPath, String pFilename, String pSubmitted) throws SQLException
  {
    try (Connection lConnection = connect())
    {
      ResultSet lResult = lConnection.createStatement().executeQuery(
          "INSERT INTO vp_task (task_type, url, docstore_path, filename, date_submitted) VALUES ('" + pType + "', '" + pUrl
          + "', '" + pPath + "', '" + pFilename + "', " + pSubmitted + ") RETURNING task_id");
      lResult.next();
      return lResult.getInt(1);
    }
  }

  private static int status(int pTaskId) throws SQLException
  {
    try (Connection lConnection = connect())
    {
      // For an unknown task_id, next() returns false and the following getInt throws an
      // SQLException.
      ResultSet lResult = lConnection.createStatement().executeQuery("SELECT task_status FROM vp_task WHERE task_id=" + pTaskId);
      lResult.next();
      return lResult.getInt(1);
    }
  }

  private static HttpURLConnection call(String pPath) throws IOException
  {
    // Nothing is sent yet; the request goes out on the first getResponseCode or getInputStream
    // call.
    return (HttpURLConnection) new URL(iBase + pPath).openConnection();
  }

  private static String body(HttpURLConnection pConnection) throws IOException
  {
    // getInputStream throws for 4xx and 5xx replies, so body fails the test when a call does not
    // succeed.
    try (InputStream lIn = pConnection.getInputStream())
    {
      return IOUtils.toString(lIn, StandardCharsets.UTF_8);
    }
  }
}
