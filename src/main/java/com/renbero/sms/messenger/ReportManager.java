/*
 * Drains the delivery reports that ReportProcess queues in its shared areport_list and writes each
 * one to the database through DBManager. The outer loop opens the connection and retries every 5
 * seconds if that fails. The inner loop wakes every 5 seconds and sends a keep-alive when the
 * queue is empty. Otherwise it moves the queue into a local list under the queue's lock and calls
 * ReadData_UpdateRm once per report. Any SQLException closes the connection and falls back to the
 * outer loop to reopen it.
 */
package com.renbero.sms.messenger;

import java.sql.SQLException;
import java.util.Vector;

public class ReportManager  extends Thread{

	
	/**
	 * Cleared when m_Thread_Run is no longer "1", which ends both loops.
	 */
	boolean	Restart = true;
	DBManager DBStream = null;
	LogUtil Log = null;
	String temp_Date = "";  // YYYY-MM-DD HH:MM:SS
	/**
	 * Holds the batch being written. An SQLException leaves it uncleared, so its reports are
	 * written again with the next batch after reconnecting.
	 */
	Vector<SMSReport_Data> tempreport_list	= new Vector<SMSReport_Data>();	
	
	
	public ReportManager() {
		
		Log = new LogUtil();
		DBStream = new DBManager();
		
	}

	public void run() {					
				
		
		Log.FileLogWrite("ReportManager Start!! ");
		while (Restart) {					
			Log.FileLogWrite("ReportManager ReStart!! ");	
			
			// Before a connection is open, a stop request ends the thread at once.
			if(!IniData.m_Thread_Run.equals("1"))
			{
				Restart = false;
				Log.FileLogWrite("[ReportManager (run)] m_Thread_Run = 0 \uc885\ub8cc!");
				DBStream.DBClose();
				break;
						}
			
			try {					
				//DB_Open				
				DBStream.DBInit();
			
			} catch (ClassNotFoundException e) {		
				Log.FileLogWrite("[ReportManager (run)] ClassNotFoundException \ubc1c\uc0dd!  ");
				Log.FileLogWrite(printStackTraceToString(e));						
				DBStream.DBClose();
				try {
					Thread.sleep(5000);
					continue;
				} catch (InterruptedException e2) {
					Log.FileLogWrite("[ReportManager (run)] InterruptedException \ubc1c\uc0dd! ");
					Log.FileLogWrite(printStackTraceToString(e2));
					continue;
				}
			} catch (SQLException e) {
				Log.FileLogWrite("[ReportManager (run)] SQLException \ubc1c\uc0dd!  ");
				Log.FileLogWrite(printStackTraceToString(e));						
				DBStream.DBClose();
				try {
					Thread.sleep(5000);
					continue;
				} catch (InterruptedException e2) {
					Log.FileLogWrite("[ReportManager (run)] InterruptedException \ubc1c\uc0dd! ");
					Log.FileLogWrite(printStackTraceToString(e2));
					continue;
				}
			}
			while (Restart) {
					// Once connected, stopping waits until the receiver's queue is empty, so
					// reports already queued still reach the database.
					if(!IniData.m_Thread_Run.equals("1") && ReportProcess.areport_list.size() == 0)
					{
						Restart = false;
						Log.FileLogWrite("[ReportManager (run)] COMMON_RUN = 0 \uc885\ub8cc!");
						DBStream.DBClose();					
						return;
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						Log.FileLogWrite("ReportManager InterruptedException!!");
						Log.FileLogWrite(printStackTraceToString(e));
						continue;							
					}	
					if(ReportProcess.areport_list.size() == 0)
					{
						try {
							// nothing to update: keep the DB connection alive
							DBStream.DB_KeepAlive();
						} catch (SQLException e) {
							Log.FileLogWrite("[DB Close] SQLException Occur!!...[DB_KeepAlive]");
							Log.FileLogWrite(printStackTraceToString(e));
							e.printStackTrace();
							DBStream.DBClose();
							try {
								Thread.sleep(5000);
								// A failed keep-alive leaves the inner loop so that the outer loop
								// reopens the connection.
								break;
							} catch (InterruptedException e1) {
								Log.FileLogWrite("[DB Close] ReportManager InterruptedException[DB_KeepAlive]!!");
								Log.FileLogWrite(printStackTraceToString(e1));
								break;
							}																									
						}
						continue;
					}
					// ReportProcess adds to the queue under the same lock, so copying and clearing
					// together loses no report, and the database writes then run outside the lock.
					synchronized(ReportProcess.areport_list) {								
						
						// move the received reports into the local list
						tempreport_list.addAll(ReportProcess.areport_list);								
						ReportProcess.areport_list.clear();	
					}								
											
					try {
						// Opens the statement that ReadData_UpdateRm uses. It is closed only after
						// the whole batch succeeds; an SQLException closes the whole connection
						// instead.
						DBStream.pstmt_OpenRm();	
			
						for (int aListidx = 0; aListidx < tempreport_list.size(); aListidx++) {
																				
							SMSReport_Data SMSObj =  tempreport_list.get(aListidx);
							
							// Reformats the 14-character delivery time, for example YYYYMMDDhhmmss
							// becomes YYYY-MM-DD hh:mm:ss, so the value needs at least 14
							// characters.
							temp_Date =  new StringBuilder(SMSObj.m_delivertime.substring(0, 4)).append("-")
									.append(SMSObj.m_delivertime.substring(4, 6)).append("-")
									.append(SMSObj.m_delivertime.substring(6, 8)).append(" ")
									.append(SMSObj.m_delivertime.substring(8, 10)).append(":")
									.append(SMSObj.m_delivertime.substring(10, 12)).append(":")
									.append(SMSObj.m_delivertime.substring(12, 14)).toString();
								
							// Oracle receives the raw 14-character string, and every other
							// database gets the formatted one.
							if(IniData.m_DB_NAME.equalsIgnoreCase("ORACLE"))
							{
								DBStream.ReadData_UpdateRm(SMSObj.m_SN,SMSObj.m_rstate,SMSObj.m_delivertime,SMSObj.m_telecom);												
							}else{
								DBStream.ReadData_UpdateRm(SMSObj.m_SN,SMSObj.m_rstate,temp_Date,SMSObj.m_telecom);											
							}
						                                                                                                                                                                                        
						}
						tempreport_list.clear();
						DBStream.pstmt_CloseRm();

					} catch (SQLException e) {
						Log.FileLogWrite("[DB Close] SQLException Occur!!...");
						Log.FileLogWrite(printStackTraceToString(e));
						e.printStackTrace();
						DBStream.DBClose();
						try {
							Thread.sleep(5000);
							break;
						} catch (InterruptedException e1) {
							Log.FileLogWrite("[DB Close] ReportManager InterruptedException!!");
							Log.FileLogWrite(printStackTraceToString(e1));
							break;
						}														
					}
			}									
		}		
	}
	
	/**
	 * Formats a throwable the way printStackTrace does, with one tab-indented "at" line per frame.
	 * If building the text fails, only toString() is returned.
	 */
	public static String printStackTraceToString(Throwable e) {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append(e.toString());
            sb.append("\n");
            StackTraceElement[] element = e.getStackTrace();
            for (int idx=0; idx<element.length; idx++) {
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
