/*
 * Wraps one JDBC connection, opened by DBInit from the IniData settings, and runs the SQL text
 * held in SqlData against it. The connection, statement, prepared statements and result set are
 * instance fields shared by every method, so DBInit must run before anything else and one instance
 * should serve one thread. SMS_DataRead loads pending rows into SendProcess.alist. MoveData_Read
 * copies finished rows into a log table and deletes them from the send table, first creating a
 * dated log table through CreateAutoTB when one is configured. The two open/update/close trios
 * share pstmt and must be called in order, one trio at a time.
 */
package com.renbero.sms.messenger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DBManager
{
    /**
     * Null until DBInit runs; DBClose sets it back to null, so DBInit must be called again before
     * the instance is reused, as DBMover does after each failure.
     */
    Connection conn       = null;
	Statement stmt        = null;
	/**
	 * Shared by MoveData_Read and both open/update/close trios; opening one replaces the reference
	 * held by another, so their use must not overlap.
	 */
	PreparedStatement pstmt  = null;
    PreparedStatement pstmt2 = null;
	ResultSet rs          = null;

	LogUtil Log           = new LogUtil();
	
    public void DBInit() throws ClassNotFoundException, SQLException
    {
        Log.FileLogWrite("DB 드라이버 " + IniData.m_DB_DRIVERS + " 를 찾는중....");
        // Loading the class by name registers the configured driver with DriverManager; a name not
        // on the classpath throws ClassNotFoundException to the caller.
        Class.forName(IniData.m_DB_DRIVERS);
        Log.FileLogWrite(" JDBC 드라이버 로딩 성공!!");

        String url = IniData.m_DB_URL;
        String id = IniData.m_DB_USER;
        String pass = IniData.m_DB_PASSWORD;

        conn = DriverManager.getConnection(url, id, pass);
        Log.FileLogWrite("DB Connecting OK!!!" + IniData.m_DB_NAME);
        Console_Output("DB Connecting OK!!!");
    }
	
	/**
	 * Checks whether TBname exists with a catalog query chosen by IniData.m_DB_NAME, and creates
	 * it with its indexes only if absent; i picks the DDL: 0 send table, 1 log table, 2 daily log,
	 * 3 monthly log, and any other value takes the monthly branch.
	 */
	public void CreateAutoTB(String TBname, int i) throws SQLException
	{
		try
		{
			stmt = conn.createStatement();
			if(IniData.m_DB_NAME.equalsIgnoreCase("MYSQL"))
			{
				rs = stmt.executeQuery("SHOW TABLES LIKE '" + TBname + "'");
			}
			else if(IniData.m_DB_NAME.equalsIgnoreCase("MSSQL"))
			{
				rs = stmt.executeQuery("select * from sysobjects where name = '" + TBname + "'");
			}
			else if(IniData.m_DB_NAME.equalsIgnoreCase("ORACLE"))
			{
				// Oracle keeps unquoted table names in upper case, so the name is upper-cased
				// before comparing.
				rs = stmt.executeQuery("SELECT * FROM USER_TABLES WHERE TABLE_NAME = UPPER('"+ TBname + "')");
			}
			
			// An empty result means the table does not exist yet.
			if(!rs.next())
			{
				Log.FileLogWrite(" 테이블을 생성합니다... [" + TBname + "] - [SMS]");
	
				stmt.close();
				stmt = null;
	        
				stmt = conn.createStatement();
				if(i == 0)
				{
					stmt.executeUpdate(SqlData.m_create_send_table);
				}
				else if(i == 1)
				{
					stmt.executeUpdate(SqlData.m_create_log_table);
				}
				else if(i == 2)
				{
					stmt.executeUpdate(SqlData.m_create_log_table_day);
				}
				else //i == 3
				{
					stmt.executeUpdate(SqlData.m_create_log_table_month);
				}
				
	  			stmt.close();
				stmt = null;
				
				Log.FileLogWrite(" 인덱스를 생성합니다... [" + TBname + "] - [SMS]");
				if(i == 0)
				{
					// The index SQL is one string of statements separated by ';', each trimmed and
					// run on its own statement; "CREATE INDEX a ...; CREATE INDEX b ...;" gives
					// two statements, because split drops the trailing empty piece.
					String[] m_create_send_table_indexes_split = SqlData.m_create_send_table_indexes.split(";");
					for(int x=0; x<m_create_send_table_indexes_split.length; x++)
					{
						stmt = conn.createStatement();
						stmt.executeUpdate(m_create_send_table_indexes_split[x].trim()) ;
						stmt.close();
						stmt = null;
					}
				}
				else if (i == 1)
				{
					String[] m_create_log_table_indexes_split = SqlData.m_create_log_table_indexes.split(";");
					for(int x=0; x<m_create_log_table_indexes_split.length; x++)
					{
						stmt = conn.createStatement();
						stmt.executeUpdate(m_create_log_table_indexes_split[x].trim()) ;
						stmt.close();
						stmt = null;
					}
				}
				else if (i == 2)
				{
					String[] m_create_log_table_indexes_day_split = SqlData.m_create_log_table_indexes_day.split(";");
					for(int x=0; x<m_create_log_table_indexes_day_split.length; x++)
					{
						stmt = conn.createStatement();
						stmt.executeUpdate(m_create_log_table_indexes_day_split[x].trim());
						stmt.close();
						stmt = null;
					}
				}
				else //i == 3
				{
					String[] m_create_log_table_indexes_month_split = SqlData.m_create_log_table_indexes_month.split(";");
					for(int x=0; x<m_create_log_table_indexes_month_split.length; x++)
					{
						stmt = conn.createStatement();
						stmt.executeUpdate(m_create_log_table_indexes_month_split[x].trim());
						stmt.close();
						stmt = null;
					}
				}
			}
			else
			{
				// Daily and monthly tables are checked on every MoveData_Read pass, so their skip
				// message is left out to keep the log from growing each cycle.
				if(i != 2 && i != 3) Log.FileLogWrite("테이블이 존재하여 생성을 스킵 합니다. [" + TBname + "] - [SMS]");
				stmt.close();
				stmt = null;
			}
			rs.close();
			rs = null;
		}
		catch (SQLException e)
		{
			Log.FileLogWrite("CreateAutoTB [SQLException] ");
			Console_Output("CreateAutoTB [SQLException]");
			Log.FileLogWrite(DBManager.printStackTraceToString(e));
			
			// The caller decides: Messenger ends the process at start, DBMover reconnects.
			throw e;
		}
	}

	
	/**
	 * Reads every row of the pending-send query into an SMS_Data, turning null text columns into
	 * "" via defaultIfEmpty, appends each one to SendProcess.alist and logs per-type counts.
	 */
	public void SMS_DataRead() throws SQLException
	{
		SMS_Data SMSObj = null;
		
		int read_SMS = 0;
		int read_LMS = 0;
		int read_MMS = 0; 
		
		stmt = conn.createStatement();
      	rs = stmt.executeQuery(SqlData.m_select_data_to_send);
		
		while (rs.next())
		{
            SMSObj = new SMS_Data();

            SMSObj.m_iMsgID    = rs.getInt("IDX");
            SMSObj.m_MsgType   = rs.getString("MSG_TYPE");
			SMSObj.m_szPhone   = StringUtils.defaultIfEmpty( rs.getString("S_PHONE"), "");
			SMSObj.m_szCallback= StringUtils.defaultIfEmpty( rs.getString("S_CALLBACK"), "");
			SMSObj.m_szMsg     = StringUtils.defaultIfEmpty( rs.getString("S_MSG"), "");
            SMSObj.m_szText    = StringUtils.defaultIfEmpty( rs.getString("S_TEXT"), "");  //LMS
            // getInt returns 0 for SQL NULL, so a row with no FILE_CNT is counted as LMS below.
            SMSObj.m_filecnt   = rs.getInt("FILE_CNT"); 	//MMS
            SMSObj.m_file_path1= StringUtils.defaultIfEmpty( rs.getString("FILE_PATH1"), "");  //MMS
            SMSObj.m_file_path2= StringUtils.defaultIfEmpty( rs.getString("FILE_PATH2"), "");  //MMS
            SMSObj.m_file_path3= StringUtils.defaultIfEmpty( rs.getString("FILE_PATH3"), "");  //MMS
            SMSObj.m_file_path4= StringUtils.defaultIfEmpty( rs.getString("FILE_PATH4"), "");  //MMS
            SMSObj.m_file_path5= StringUtils.defaultIfEmpty( rs.getString("FILE_PATH5"), "");  //MMS
			
			// Every row is tagged with the configured connect user, not a column value.
			SMSObj.m_ID        = IniData.m_CONNECT_USER;

			Log.FileSendLogWrite(SMSObj.m_iMsgID + "|" + SMSObj.m_szPhone + "|" + SMSObj.m_szCallback + "|" + SMSObj.m_ID);
			// MSG_TYPE "0" is SMS; any other type is LMS when FILE_CNT is 0 and MMS otherwise, so
			// MSG_TYPE "1" with FILE_CNT 2 counts as MMS.
			if (SMSObj.m_MsgType.equals("0")) read_SMS++;
			else if(SMSObj.m_filecnt == 0) read_LMS++;
			else read_MMS++;
			
			SendProcess.alist.add(SMSObj);
		}
		stmt.close();
        stmt = null;
        rs.close();
        rs = null;
		Log.FileLogWrite("Read Record - [" + read_SMS + "] - [SMS]");
		Log.FileLogWrite("Read Record - [" + read_LMS + "] - [LMS]");
		Log.FileLogWrite("Read Record - [" + read_MMS + "] - [MMS]");
	}

	/**
	 * Runs the skip update; any SQLException is ignored, so the caller gets no sign of failure.
	 */
	public void Send_Skip_Data()
	{
		try
		{
			if (stmt != null)
			{
				stmt.close();
				stmt = null;
			}
			stmt = conn.createStatement();
            stmt.executeUpdate(SqlData.m_send_skip_data);
		}
		catch (SQLException e)
		{
		}
	}
	
	/**
	 * Moves finished rows into the log table chosen by IniData.m_LOG_TABLE: DAY and MONTH use a
	 * dated table, UNUSE moves nothing, and any other value uses the base log table.
	 */
	public void MoveData_Read() throws SQLException
	{
		int read_Num = 0;
		int idx = 0;

		if(IniData.m_LOG_TABLE.equalsIgnoreCase("DAY"))
		{
			Date now = new Date();
			SimpleDateFormat format = new SimpleDateFormat ("yyyyMMdd");
			String tmpDate = format.format(now);
			
			// String.replace swaps every occurrence of the base log name in the SQL text, so base
			// name LOG becomes LOG_yyyyMMdd; these SqlData fields must be set before CreateAutoTB,
			// which reads them for i 2 and 3.
			SqlData.m_create_log_table_day = SqlData.m_create_log_table.replace(IniData.m_SMS_TABLE_LOG, IniData.m_SMS_TABLE_LOG +"_"+tmpDate);
			SqlData.m_create_log_table_indexes_day = SqlData.m_create_log_table_indexes.replace(IniData.m_SMS_TABLE_LOG, IniData.m_SMS_TABLE_LOG +"_"+tmpDate);
			SqlData.m_insert_into_msg_log_day = SqlData.m_insert_into_msg_log.replace(IniData.m_SMS_TABLE_LOG, IniData.m_SMS_TABLE_LOG +"_"+tmpDate);
			
			CreateAutoTB(IniData.m_SMS_TABLE_LOG +"_"+tmpDate, 2);
		}
		else if(IniData.m_LOG_TABLE.equalsIgnoreCase("MONTH"))
		{
			Date now = new Date();
			SimpleDateFormat format = new SimpleDateFormat ("yyyyMM");
			String tmpDate = format.format(now);
			
			SqlData.m_create_log_table_month = SqlData.m_create_log_table.replace(IniData.m_SMS_TABLE_LOG, IniData.m_SMS_TABLE_LOG +"_"+tmpDate);
			SqlData.m_create_log_table_indexes_month = SqlData.m_create_log_table_indexes.replace(IniData.m_SMS_TABLE_LOG, IniData.m_SMS_TABLE_LOG +"_"+tmpDate);
			SqlData.m_insert_into_msg_log_month = SqlData.m_insert_into_msg_log.replace(IniData.m_SMS_TABLE_LOG, IniData.m_SMS_TABLE_LOG +"_"+tmpDate);
			
			CreateAutoTB(IniData.m_SMS_TABLE_LOG +"_"+tmpDate, 3);
		}

		// With UNUSE the method returns here, so rows stay in the send table.
		if(IniData.m_LOG_TABLE.equalsIgnoreCase("UNUSE"))
		{
			return;
		}
		
		stmt = conn.createStatement();

		if(IniData.m_LOG_TABLE.equalsIgnoreCase("DAY"))
			pstmt = conn.prepareStatement(SqlData.m_insert_into_msg_log_day);
		else if(IniData.m_LOG_TABLE.equalsIgnoreCase("MONTH"))
			pstmt = conn.prepareStatement(SqlData.m_insert_into_msg_log_month);
		else
			pstmt = conn.prepareStatement(SqlData.m_insert_into_msg_log);
		
		// Both prepared statements take the row idx as parameter 1.
		pstmt2 = conn.prepareStatement(SqlData.m_delete_from_send_table);
      
		rs = stmt.executeQuery(SqlData.m_select_data_to_move);
      
		// Each row is inserted into the log before it is deleted from the send table; an
		// SQLException ends the loop and propagates with the statements still open, which DBMover
		// releases through DBClose.
		while (rs.next())
		{
            // JDBC column labels are matched without regard to case, so "idx" reads the IDX
            // column.
            idx = rs.getInt("idx");

			pstmt.setInt(1, idx);
            pstmt.executeUpdate();
            
			pstmt2.setInt(1, idx);
			pstmt2.executeUpdate();

			read_Num++;
		}
        stmt.close();
        stmt = null;
       	pstmt.close();
       	pstmt = null;
       	pstmt2.close();
       	pstmt2 = null;
       	rs.close();
       	rs = null;

		Log.FileLogWrite("Move Record - [" + read_Num + "]");
	}
	
    /**
     * Must precede ReadData_Update, and pstmt_Close must follow; ReadData_Update on a null pstmt
     * throws NullPointerException.
     */
    public void pstmt_Open() throws SQLException
    {
        pstmt = conn.prepareStatement(SqlData.m_update_on_submit);
    }
	
    public void ReadData_Update(int idx) throws SQLException
    {
        pstmt.setInt(1, idx);
        pstmt.executeUpdate();
    }
    
    public void pstmt_Close() throws SQLException
    {
        pstmt.close();
        pstmt = null;
    }
    
    public void pstmt_OpenRm() throws SQLException
    {
        pstmt = conn.prepareStatement(SqlData.m_update_result);
    }
   
    /**
     * The binding order rstate, DTime, Telecom, idx must match the placeholder order in
     * SqlData.m_update_result.
     */
    public void ReadData_UpdateRm(int idx, int rstate, String DTime, String Telecom) throws SQLException
    {
        pstmt.setInt(1, rstate);
        pstmt.setString(2, DTime);
        pstmt.setString(3, Telecom);
        pstmt.setInt(4, idx);
        pstmt.executeUpdate();
    }
    
    public void pstmt_CloseRm() throws SQLException
    {
        pstmt.close();
        pstmt = null;
    }
	
    /**
     * The connection is closed first; an SQLException from any close skips the closes after it and
     * leaves those fields set, yet "DB Close OK" is still logged.
     */
    public void DBClose()
    {
        try
        {
    		if (conn != null) { conn.close(); conn = null; }
    		if (stmt != null) { stmt.close(); stmt = null; }
    		if (pstmt != null) { pstmt.close(); pstmt = null; }
            if (pstmt2 != null) { pstmt2.close(); pstmt2 = null; }
            if (rs != null) { rs.close(); rs = null; }
        }
        catch (SQLException e)
        {
            Log.FileLogWrite(printStackTraceToString(e));
        }
        Log.FileLogWrite("DB Close OK!!!");
    }
   
	/**
	 * Runs the time query only to exercise the connection; both branches close the same way, so
	 * the row is unused and only a thrown SQLException reports a dead connection.
	 */
	public void DB_KeepAlive() throws SQLException 
	{
    	stmt = conn.createStatement();
    	rs = stmt.executeQuery(SqlData.m_gettime);
		if (rs.next())
		{
			stmt.close();
			stmt = null;
			rs.close();
			rs = null;
		}
		else
		{
			stmt.close();
			stmt = null;
			rs.close();
			rs = null;
		}
	}
	
	/**
	 * Builds the text of e.toString() followed by one "\tat frame" line per stack element, without
	 * the cause chain; if building fails, only e.toString() is returned.
	 */
	public static String printStackTraceToString(Throwable e)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
			sb.append(e.toString());
			sb.append("\n");
			
			StackTraceElement[] element = e.getStackTrace();
			for(int idx=0; idx<element.length; idx++)
			{
				sb.append("\tat ");
				sb.append(element[idx].toString());
				sb.append("\n");
			}
		} 
		catch(Exception ex)
		{
			return e.toString();
		}
		
		return sb.toString();
	}
	
    public void Console_Output(String str)
    {
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared between threads.
        SimpleDateFormat console_fm = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        Date console_d = new Date();
    	System.out.println(console_fm.format(console_d) + " >>>  " + str);
    }
}
