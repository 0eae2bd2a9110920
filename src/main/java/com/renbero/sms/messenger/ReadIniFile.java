/*
 * Loads ./cfg/sms_client.cfg, relative to the working directory, as a Properties file and copies
 * its values into IniData's static fields, which the rest of the program reads. It must run before
 * any LogUtil call, since the log path prefixes are set here, so its errors go to standard output
 * instead. Every failure ends the process with System.exit(0).
 */
package com.renbero.sms.messenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.regex.Matcher;

public class ReadIniFile {

	
	//****************************************************************/
	//환경화일을 로드
	//****************************************************************/	
	public void ReadFile(){

		try
		{
			Properties p = new Properties();
			File f = new File("." + File.separator + "cfg" + File.separator + "sms_client.cfg");
			if(!f.exists()){
				System.out.println("환경설정 화일을 찾을 수 없습니다. [[시스템 종료]]");
				System.exit(0);
			}
			FileInputStream in = new FileInputStream(f);
			
			p.load(in);
			in.close();
		
	/** COMMON ****************************************************************/
			IniData.m_COMMONLOGFILE = p.getProperty("COMMON.LOGFILE").replaceAll("/", Matcher.quoteReplacement(File.separator));
			IniData.m_SEND_LOGFILE = p.getProperty("SEND.LOGFILE").replaceAll("/", Matcher.quoteReplacement(File.separator));
			IniData.m_REPORT_LOGFILE = p.getProperty("REPORT.LOGFILE").replaceAll("/", Matcher.quoteReplacement(File.separator));
			
			
	/** CONNECT ****************************************************************/
			IniData.m_CONNECT_USER = p.getProperty("CONNECT.USER");
			IniData.m_CONNECT_PASSWORD = p.getProperty("CONNECT.PASSWORD");
			
	/** SEND ****************************************************************/		
			IniData.m_SEND_HOST = p.getProperty("SEND.HOST");
			IniData.m_SEND_PORT = p.getProperty("SEND.PORT");
			
	/** REPORT ****************************************************************/		
			IniData.m_REPORT_HOST = p.getProperty("REPORT.HOST");
			IniData.m_REPORT_PORT = p.getProperty("REPORT.PORT");
	
	/** FILEUPLOAD ****************************************************************/		
			IniData.m_FILEUPLOAD_HOST = p.getProperty("FILEUPLOAD.HOST");
			IniData.m_FILEUPLOAD_PORT = p.getProperty("FILEUPLOAD.PORT");
			IniData.m_FILEUPLOAD_FILENAME = p.getProperty("FILEUPLOAD.FILENAME");
	
	/** DB ****************************************************************/		
			IniData.m_DB_NAME = p.getProperty("DB.NAME");
			IniData.m_DB_USER = p.getProperty("DB.USER");
			IniData.m_DB_PASSWORD = p.getProperty("DB.PASSWORD");
			IniData.m_DB_DRIVERS = p.getProperty("DB.DRIVERS");
			IniData.m_DB_URL = p.getProperty("DB.URL");
				
	/** SMS TABLE NAME ****************************************************************/		
			IniData.m_SMS_TABLE_SEND = p.getProperty("SMS.TABLE.SEND");
			IniData.m_SMS_TABLE_LOG = p.getProperty("SMS.TABLE.LOG");
			IniData.m_LOG_TABLE = p.getProperty("LOG.TABLE");
			
			
	/** ETC  ****************************************************************/	
			IniData.m_SELECT_INTERVAL = p.getProperty("SELECT.INTERVAL");
			IniData.m_SOCKET_TIMEOUT = p.getProperty("SOCKET.TIMEOUT");
			IniData.m_TABLE_AUTO_CREATE = p.getProperty("TABLE.AUTO.CREATE");
				
		} catch (FileNotFoundException e){
			System.out.println("[Error] 환경설정 화일이 없습니다!! [시스템종료]");
			e.printStackTrace();
			System.exit(0);
		} catch (Exception e){
			System.out.println("[Error] 환경설정 화일 로드 중  에러!! [시스템종료]");
			e.printStackTrace();
			System.exit(0);
		}
		
	}
}
