/*
 * Starts the SMS client: it loads the config file and SQL statements into static holders,
 * optionally creates the send and log tables, then starts four worker threads and keeps the main
 * thread alive watching them. The order matters: the config must be read first because the log
 * paths and table names used later come from IniData, and the SQL must be loaded before the
 * workers start. Startup failures are logged and end the process with System.exit(0).
 */
package com.renbero.sms.messenger;

import java.sql.SQLException;

public class Messenger {
    
	/**
	 * Controls both monitoring loops in main; being public and static, it can be cleared from
	 * outside main, which makes main stop watching and return.
	 */
	public static boolean m_SysAlive=true;
		
	public static void main(String[] ar) {
		
		ReadIniFile Rf = new ReadIniFile();
		Rf.ReadFile();	
		IniData.m_Thread_Run = "1";
		
		Runtime r = Runtime.getRuntime();
    	// The hook runs Shutdown when the JVM exits, including through the System.exit calls
    	// below.
    	r.addShutdownHook(new Thread(new Shutdown()));
		
		LogUtil Log = new LogUtil();
		Log.FileLogWrite(" SMS_Client Starting.........");
		
		
		Log.FileLogWrite(" ------ [시스템정보] ------------");	 
		Log.FileLogWrite("java.version : " 		+ System.getProperty("java.version"));
		Log.FileLogWrite("java.vendor : " 		+ System.getProperty("java.vendor"));
		Log.FileLogWrite("java.vendor.url : " 	+ System.getProperty("java.vendor.url"));
		Log.FileLogWrite("java.home : " 		+ System.getProperty("java.home"));
		Log.FileLogWrite("java.class.version : "+ System.getProperty("java.class.version"));
		Log.FileLogWrite("java.class.path : " 	+ System.getProperty("java.class.path"));
		Log.FileLogWrite("java.ext.dir : " 		+ System.getProperty("java.ext.dir"));
		Log.FileLogWrite("os.name : " 			+ System.getProperty("os.name"));
		Log.FileLogWrite("os.arch : " 			+ System.getProperty("os.arch"));
		Log.FileLogWrite("os.version : " 		+ System.getProperty("os.version"));
		Log.FileLogWrite("user.name : " 		+ System.getProperty("user.name"));
		Log.FileLogWrite("user.home : " 		+ System.getProperty("user.home"));
		Log.FileLogWrite("user.dir : " 			+ System.getProperty("user.dir"));
		Log.FileLogWrite("------------------------------");
		Log.FileLogWrite(" sms_client.cfg read OK!....");
		
		ReadSQLData Rq = new ReadSQLData();
		Log.FileLogWrite(" xml read start!....");

		try {
			Rq.LoadSMSXMLFile();
		} catch (Exception e) {
			Log.FileLogWrite(Messenger.printStackTraceToString(e));
			Log.FileLogWrite(" [FATAL error] SQL read Error [시스템 종료합니다.!]");
			System.exit(0);
		}
		Log.FileLogWrite(" SQL setting OK!....");
		
		// Matched in any case; any failure while creating tables exits before the workers start.
		if("Y".equalsIgnoreCase(IniData.m_TABLE_AUTO_CREATE)){
			DBManager DBStream = new DBManager();
			//-역할		: 메세지 전송정보 - Table, 메세지 결과 - Table생성
			try {
				DBStream.DBInit();
				DBStream.CreateAutoTB(IniData.m_SMS_TABLE_SEND, 0);
				DBStream.CreateAutoTB(IniData.m_SMS_TABLE_LOG , 1);
				DBStream.DBClose();
				
			}catch( ClassNotFoundException e ) {
				Log.FileLogWrite("[Messenger class] ClassNotFoundException Error");
				Log.FileLogWrite(Messenger.printStackTraceToString(e));
				System.exit(0);
			}catch( SQLException ei ) {
				Log.FileLogWrite("[Messenger class] SQLException Error");
				Log.FileLogWrite(Messenger.printStackTraceToString(ei));
				System.exit(0);
		    }catch( Exception ek ) {
				Log.FileLogWrite("[Messenger class] Exception Error");
				Log.FileLogWrite(Messenger.printStackTraceToString(ek));
				System.exit(0);
		    }
		}
		
		SendProcess SendSock 		= new SendProcess();
		ReportProcess ReportSock 	= new ReportProcess();
		ReportManager Rm  			= new ReportManager();
		DBMover DB_M 				= new DBMover();
		
		Log.FileLogWrite("try connecting send server..!!!!" + IniData.m_SEND_HOST);
		Log.FileLogWrite("try connecting report server..!!!!" + IniData.m_REPORT_HOST);
		

		// All workers are daemon threads, which do not keep the JVM alive, so the loop below is
		// what holds the process open.
		SendSock.setDaemon(true);
		SendSock.start();
		
		ReportSock.setDaemon(true);
		ReportSock.start();
		
		Rm.setDaemon(true);
		Rm.start();
		
		DB_M.setDaemon(true);
		DB_M.start();
		
		
		// watch the worker threads until only the main thread is left
		while (m_SysAlive) {
			try
			{
				Thread.sleep(5000);
			}
			catch(InterruptedException e)
			{
				Log.FileLogWrite("SMS_Client InterruptedException!! [Main Thread] ");
				Log.FileLogWrite(Messenger.printStackTraceToString(e));
				continue;
			}
			                         	   
			// While any worker has its Restart flag set, the shutdown check is skipped and the
			// outer loop sleeps again.
			if (SendSock.Restart || ReportSock.Restart || Rm.Restart || DB_M.Restart)
			{
				continue;
			}
			
			// Once entered, this loop no longer looks at the Restart flags. It polls every 2
			// seconds until Thread.activeCount() is 1, meaning only the main thread is left in its
			// group, then clears m_SysAlive so both loops end.
			while(m_SysAlive)
			{
				try
				{
					Thread.sleep(2000);
				}
				catch(InterruptedException e)
				{
					Log.FileLogWrite("m_SysAlive InterruptedException!");
					Log.FileLogWrite(Messenger.printStackTraceToString(e));
					m_SysAlive = false;
					// An interrupt here returns at once, so the final Terminate line is never
					// written.
					return;
				}
				
				if (Thread.activeCount()==1){
					Log.FileLogWrite("SMS_Client m_SysAlive -> [false]!! [Main Thread] System Exit!");
					m_SysAlive = false;
					break;
				}
			}
		}	
		
		Log.FileLogWrite("SMS_Client Terminate!!");
	}
	
	/**
	 * 예외를 받아 스택트레이스형작으로 보내줌
	 * @param e    예외객체
	 * @return String
	 */
	public static String printStackTraceToString(Throwable e) {
		// Renders toString plus one tab-indented "at" line per frame, like printStackTrace but
		// without cause chains; if building fails it falls back to toString alone.
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(e.toString());
			sb.append("\n");
			StackTraceElement[] element = e.getStackTrace();
			for( int idx=0; idx<element.length; idx++ ) {
				sb.append("\tat ");
				sb.append(element[idx].toString());
				sb.append("\n");
			}
		} catch(Exception ex) {
			return e.toString();
		}
		return sb.toString();
	}
		
}
