/*
 * Runs as a background thread with its own DBManager, moving finished send rows into the log table
 * every five seconds through MoveData_Read. The outer loop connects; if DBInit fails it closes,
 * waits five seconds and retries. The inner loop sleeps, then moves rows; an SQLException closes
 * the connection and breaks to the outer loop to reconnect. Both loops check IniData.m_Thread_Run
 * on each pass, and any value other than "1" closes the connection and ends the thread.
 */
package com.renbero.sms.messenger;

import java.sql.SQLException;

public class DBMover extends Thread
{
	/**
	 * Cleared only on the stop path, just before run returns.
	 */
	boolean	Restart           = true;
	
	DBManager DBStream        = null;
	LogUtil Log               = null;
	
	public DBMover()
	{
		Log = new LogUtil();
		DBStream = new DBManager();
	}
	
	public void run()
	{
		Log.FileLogWrite("DBMover Start!! ");
		while (Restart)
		{
			//Thread 실행 단위
			if(IniData.m_Thread_Run.equals("1"))
			{
	        	try
				{
	        		DBStream.DBInit();
                }
				catch (ClassNotFoundException e)
				{
        			Log.FileLogWrite("[DBMover (run)] ClassNotFoundException 발생!  ") ;
        			Log.FileLogWrite(printStackTraceToString(e));
        			DBStream.DBClose();
        			try
        			{
        				Thread.sleep(5000);
        			}
        			catch (InterruptedException ei) {
        				Log.FileLogWrite("[DBMover (run)] InterruptedException 발생! ");
        				Log.FileLogWrite(printStackTraceToString(ei));            				
        			}
					// Retries from the top, where m_Thread_Run is checked again before
					// reconnecting.
					continue;
                }
				catch (SQLException e)
				{
        			Log.FileLogWrite("[DBMover (run)] SQLException 발생!  ") ;
        			Log.FileLogWrite(printStackTraceToString(e));                				

        			DBStream.DBClose();
        			try
        			{
        				Thread.sleep(5000);
        			}
        			catch (InterruptedException ei) {
        				Log.FileLogWrite("[DBMover (run)] InterruptedException 발생! ");
        				Log.FileLogWrite(printStackTraceToString(ei));
        			}
					continue;
                }
    		  
		        while (Restart)
		        {
		     	   //Thread 실행 단위
		        	if(IniData.m_Thread_Run.equals("1"))
		        	{
		        		try
		        		{
		        			Thread.sleep(5000);
		        		}
		        		catch (InterruptedException e) {
		        			Log.FileLogWrite("DBMover InterruptedException!!"); 
		        			Log.FileLogWrite(printStackTraceToString(e));
		        			// The caught exception clears the interrupt flag, so an interrupt
		        			// skips one move and the loop carries on instead of stopping.
		        			continue;
		        		}
		        		try {
		        			DBStream.MoveData_Read();
		        		} catch (SQLException e) {
		        			Log.FileLogWrite("DBMover - [DB Close] SQLException Occur!!");
		        			Log.FileLogWrite(printStackTraceToString(e));
		        			DBStream.DBClose();
		        			try
		        			{
		        				Thread.sleep(5000);
		        			}
		        			catch (InterruptedException ei) {
		        				Log.FileLogWrite("DBMover - [DB Close] ReportManager InterruptedException!!");
		        				Log.FileLogWrite(printStackTraceToString(ei));
		        			}
		        			// Back in the outer loop DBInit opens a fresh connection and the inner
		        			// sleep runs again, so the next move comes about ten seconds after the
		        			// failed one.
		        			break;
		        		}
		        	}
		        	else
		        	{
		     		   Restart = false;
		     		   Log.FileLogWrite("[DBMover (run)] m_Thread_Run = 0 종료!");
		     		   DBStream.DBClose();
		     		   return;
		        	}
		        }
			}
			else
			{
    		   Restart = false;
    		   Log.FileLogWrite("[DBMover (run)] m_Thread_Run = 0 종료!");
    		   DBStream.DBClose();
			   return;
			}
		}
	}
	
    /**
     * Produces the same text format as DBManager.printStackTraceToString.
     */
    public static String printStackTraceToString(Throwable e) {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append(e.toString());
            sb.append("\n");
            StackTraceElement[] element = e.getStackTrace();
            for(int idx=0; idx<element.length; idx++) {
                sb.append("\tat ");
                sb.append(element[idx].toString());
                sb.append("\n");
            }
        } catch (Exception ex) {
            return e.toString();
        }
        return sb.toString();
    }
}
