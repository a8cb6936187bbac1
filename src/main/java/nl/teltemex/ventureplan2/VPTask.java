/*
 * Holds one row of the vp_task table, and reads and updates such rows through the JDBC connection
 * pool named by the defaultJdbcConnectionName setting. getTasks loads every row whose task_status
 * is 0, oldest date_submitted first. getTask loads one such row by ID. Both fill a fresh VPTask
 * through its setters. setStatus writes a new status for this object's task_id and commits. Each
 * of these methods borrows a connection and hands it back to the pool in its finally block.
 */
package nl.teltemex.ventureplan2;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.jdbc.SqlBuilder;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class VPTask
{
  private static final  long      serialVersionUID  = 1L;
  public   final  static String   SOURCECODE_VERSION = "$Revision: 1.1 $";

  private static  Logger          log4j                       = Log4jUtil.createLogger();

	private int					task_id;
	private int					task_status;
	private	Date				date_submitted;
	private	String			task_type;
	private	String			url;
	private	String			docstore_path;
	private	String			filename;
	private	int					doc_id;

	public VPTask()
	{
	
	}

	public int getTask_id()
	{
		return this.task_id;
	}

	public void setTask_id(int task_id)
	{
		this.task_id = task_id;
	}

	public int getTask_status()
	{
		return this.task_status;
	}

	public void setTask_status(int task_status)
	{
		this.task_status = task_status;
	}
	
	public Date getDate_submitted ()
	{
		return this.date_submitted;
	}

	public void setDate_submitted (Date date_submitted)
	{
		this.date_submitted = date_submitted;
	}

	public String getTask_type()
	{
		return this.task_type;
	}

	public void setTask_type(String task_type)
	{
		this.task_type = task_type;
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getDocstore_path()
	{
		return this.docstore_path;
	}

	public void setDocstore_path(String docstore_path)
	{
		this.docstore_path = docstore_path;
	}
	public String getFilename()
	{
		return this.filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public int getDoc_id()
	{
		return this.doc_id;
	}

	public void setDoc_id(int doc_id)
	{
		this.doc_id = doc_id;
	}

	/**
	 * Class Constructor
	 * 
	 * Voor het aanmaken van een object dat vervolgens in de database gaat; filename en doc_id worden niet gezet
	 * @param task_id
	 * @param task_status
	 * @param date_submitted
	 * @param task_type
	 * @param url
	 * @param docstore_path
	 */
	public VPTask(int task_id,
								int task_status,
								Date date_submitted,
								String task_type,
								String url,
								String docstore_path)
	{
		super();

		this.task_id				= task_id;
		this.task_status		= task_status;
		this.date_submitted	= date_submitted;
		this.task_type			= task_type;
		this.url						= url;
		this.docstore_path	= docstore_path;
	}

	/**
	 * Only the database row changes. The task_status field of this object keeps the value it was
	 * loaded with. On an SQLException the error is logged and the method returns with no signal to
	 * the caller.
	 */
	public void setStatus(int pStatus)
	{
		if (log4j.isInfoEnabled()) log4j.info("Marking task with ID "+getTask_id()+" as "+pStatus);

    String          lStmt                   = "UPDATE vp_task SET task_status=? WHERE task_id= ?";
    String          lConnectionPoolName     = ConfigurationProperties.get().get("defaultJdbcConnectionName");	
    
    if (log4j.isDebugEnabled()) log4j.debug("Using connection pool: "+lConnectionPoolName);		
		
    JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool (lConnectionPoolName);    

    Connection            lConnection                   = null;
    SqlBuilder            lSqlBuilder;
    PreparedStatement     lPreparedStatement            = null;
  	
    try
    {      
      if (log4j.isDebugEnabled()) log4j.debug("Borrowing connection from pool");				
      
      lConnection = lJdbcConnectionPool.borrowConnection();
				
      lSqlBuilder = new SqlBuilder();
      lSqlBuilder.append(lStmt);      
      // The SQL has two placeholders, filled next in order: the new status first, then the task
      // ID.
      lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
      
      lPreparedStatement.setInt(1, pStatus);
      lPreparedStatement.setInt(2, getTask_id());
      
      lPreparedStatement.executeUpdate();

      // The update is committed on the borrowed connection before that connection goes back to the
      // pool.
      lConnection.commit();
    }
    catch (SQLException e)  {	log4j.error(e); return; }
    finally
    {
      JdbcUtil.close(lPreparedStatement);

      // This runs even when borrowing failed, so returnConnection may receive a null connection.
      if (lJdbcConnectionPool != null ) 
      { 
        lJdbcConnectionPool.returnConnection(lConnection); 
      }
    }
	}

	/**
	 * On an SQLException the exception is dropped without logging. The list then holds only the
	 * rows read before the failure, so an empty list can mean either that no task is pending or
	 * that the query failed.
	 */
	public static List<VPTask> getTasks()
	{
	  List<VPTask>    lTasks = new ArrayList<VPTask>();

	  String          lConnectionPoolName     = ConfigurationProperties.get().get("defaultJdbcConnectionName");	
	  
	  if (log4j.isDebugEnabled()) log4j.debug("Using connection pool: "+lConnectionPoolName);		

	  // Only status 0 rows are selected. A task moved to any other status through setStatus, for
	  // example to 1, no longer appears here. Ordering by date_submitted makes the oldest
	  // submission come first.
	  String          lSql                    = "select task_id, task_status, date_submitted, task_type, url, docstore_path, filename, doc_id from vp_task where task_status=0 order by date_submitted";		
	  
		JdbcConnectionPool lJdbcConnectionPool           = JdbcConnectionPoolFactory.getConnectionPool (lConnectionPoolName);

		Connection            lConnection                   = null;
		SqlBuilder            lSqlBuilder;
		PreparedStatement     lPreparedStatement            = null;
		ResultSet             lResultSet                    = null;
		
		VPTask                lTask                         =  null;  
	
		try
		{			
			if (log4j.isDebugEnabled()) log4j.debug("Borrowing connection from pool");				
			
			lConnection = lJdbcConnectionPool.borrowConnection();
				
			lSqlBuilder = new SqlBuilder();
			lSqlBuilder.append(lSql);			
			lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);			

			lResultSet = lPreparedStatement.executeQuery();

			while (lResultSet.next())
			{
			  lTask = new VPTask();
			  
			  lTask.setTask_id(lResultSet.getInt("TASK_ID"));
			  lTask.setTask_type(lResultSet.getString("TASK_TYPE"));
			  lTask.setTask_status(lResultSet.getInt("TASK_STATUS"));
			  lTask.setDate_submitted(lResultSet.getDate("DATE_SUBMITTED"));
			  lTask.setUrl(lResultSet.getString("URL"));
			  lTask.setDocstore_path(lResultSet.getString("DOCSTORE_PATH"));
			  lTask.setFilename(lResultSet.getString("FILENAME"));
			  // getInt returns 0 for an SQL NULL, so a row without a document gets doc_id 0 rather
			  // than an error.
			  lTask.setDoc_id(lResultSet.getInt("DOC_ID"));
			  
			  lTasks.add(lTask);
			}
		}
		catch (SQLException e) { }
		finally
		{
			JdbcUtil.close(lPreparedStatement);
			
			if (lJdbcConnectionPool != null ) 
			{ 
				lJdbcConnectionPool.returnConnection(lConnection); 
			}
		}
		
		return lTasks;
	}

	/**
	 * Returns null in three cases: no row has this task_id, the row's status is not 0, or an
	 * SQLException occurs. The exception is dropped silently, so callers cannot tell these cases
	 * apart.
	 */
	public static  VPTask getTask(int task_id)
	{
	  String          lConnectionPoolName     = ConfigurationProperties.get().get("defaultJdbcConnectionName");	
	  
	  if (log4j.isDebugEnabled()) log4j.debug("Using connection pool: "+lConnectionPoolName);		

	  String          lSql                    = "select task_id, task_status, date_submitted, task_type, url, docstore_path, filename, doc_id from vp_task where task_status=0 and task_id=?";		
	  
		JdbcConnectionPool lJdbcConnectionPool           = JdbcConnectionPoolFactory.getConnectionPool (lConnectionPoolName);

		Connection            lConnection                   = null;
		SqlBuilder            lSqlBuilder;
		PreparedStatement     lPreparedStatement            = null;
		ResultSet             lResultSet                    = null;
		
		VPTask                lTask                         =  null;  
	
		try
		{			
			if (log4j.isDebugEnabled()) log4j.debug("Borrowing connection from pool");				
			
			lConnection = lJdbcConnectionPool.borrowConnection();
				
			lSqlBuilder = new SqlBuilder();
			lSqlBuilder.append(lSql);			
			lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);			

			lPreparedStatement.setInt(1, task_id);
			
			lResultSet = lPreparedStatement.executeQuery();

			// Only the first matching row is read; any further rows with the same task_id are
			// ignored.
			if (lResultSet.next())
			{
			  lTask = new VPTask();
			  
			  lTask.setTask_id(lResultSet.getInt("TASK_ID"));
			  lTask.setTask_type(lResultSet.getString("TASK_TYPE"));
			  lTask.setTask_status(lResultSet.getInt("TASK_STATUS"));
			  lTask.setDate_submitted(lResultSet.getDate("DATE_SUBMITTED"));
			  lTask.setUrl(lResultSet.getString("URL"));
			  lTask.setDocstore_path(lResultSet.getString("DOCSTORE_PATH"));
			  lTask.setFilename(lResultSet.getString("FILENAME"));
			  lTask.setDoc_id(lResultSet.getInt("DOC_ID"));
			}
		}
		catch (SQLException e) {}
		finally
		{
			// Only the statement is closed here, and the connection is then handed back to the
			// pool.
			JdbcUtil.close(lPreparedStatement);
			
			if (lJdbcConnectionPool != null ) 
			{ 
				lJdbcConnectionPool.returnConnection(lConnection); 
			}
		}
		
		return lTask;
	}
}
