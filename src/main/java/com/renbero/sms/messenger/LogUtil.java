/*
 * Appends timestamped lines to one of three daily log files, a general, a send and a report log,
 * whose path prefixes come from IniData. Each write method builds the day's file name, creates the
 * file if it is missing, opens it in append mode, writes one line and closes it again. No file
 * handle is kept between calls, so each line is in the file once its call returns. Failures are
 * printed to standard output and the message is dropped, not thrown.
 */
package com.renbero.sms.messenger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
	
	
	/**
	  * FileLogWrite
	  */
	public void FileLogWrite(String msg) 
	{
		String File_path = "";		
		FileWriter fw = null;
		SimpleDateFormat fm = new SimpleDateFormat("yyyy_MM_dd");
		File F;
		Date d = new Date();
				
		// The prefix is joined as is, so a directory prefix needs its trailing separator; the date
		// part starts a new file each calendar day, named prefix + yyyy_MM_dd + _sys.log.
		File_path = IniData.m_COMMONLOGFILE+fm.format(d) + "_sys.log";
		F = new File(File_path);
		// createNewFile throws when the parent directory is missing, which here only prints a
		// notice and loses the line.
		if(!F.exists()){
			try{
			    F.createNewFile();
			}catch(IOException e){
				System.out.println("[commcon log] 로그화일을 생성할 수 없습니다.");
			    return;
			}
		}
		try{
		    fw = new FileWriter(F, true);
		}catch(IOException e){
			System.out.println("FileWriter Exception!!");
		    return;
		}
		BufferedWriter bw = new BufferedWriter(fw, 1024);
		// PrintWriter never throws IOException, so a failed write below goes unreported.
		PrintWriter pw=new PrintWriter(bw);
		
		pw.print(GetCurTime());
		pw.print("   ");
		pw.println(msg);	
		// Closing the PrintWriter also closes bw and fw, so the later bw.close has no effect.
		pw.close();
		
		try{
		    bw.close();
		}catch (IOException e){
			System.out.println("bw.close Exception!!");
		    return;
		}
	}
	
	
	/**
	  * SEND_FileLogWrite
	  */
	public void FileSendLogWrite(String msg) 
	{
		String File_path = "";		
		FileWriter fw = null;
		SimpleDateFormat fm = new SimpleDateFormat("yyyy_MM_dd");
		File F;
		Date d = new Date();
				
		File_path = IniData.m_SEND_LOGFILE + fm.format(d)+ "_SEND.log";
		F = new File(File_path);
		if(!F.exists()){
			try{
			    F.createNewFile();
			}catch(IOException e){
				System.out.println("[sendlog]로그화일을 생성할 수 없습니다.");
			    return;
			}
		}
		try{
		    fw = new FileWriter(F, true);
		}catch(IOException e){
			System.out.println("FileWriter Exception!!");
		    return;
		}
		BufferedWriter bw = new BufferedWriter(fw, 1024);
		PrintWriter pw=new PrintWriter(bw);
		
		pw.print(GetCurTime());
		pw.print("   ");
		pw.println(msg);	
		pw.close();
		
		try{
		    bw.close();
		}catch (IOException e){
			System.out.println("bw.close Exception!!");
		    return;
		}
	}
	
	
	/**
	  * REPORT_FileLogWrite
	  */
	public void FileReportLogWrite(String msg) 
	{
		String File_path = "";		
		FileWriter fw = null;
		SimpleDateFormat fm = new SimpleDateFormat("yyyy_MM_dd");
		File F;
		Date d = new Date();
				
		File_path = IniData.m_REPORT_LOGFILE + fm.format(d) + "_REPORT.log";
		F = new File(File_path);
		if(!F.exists()){
			try{
			    F.createNewFile();
			}catch(IOException e){
				System.out.println("[reportlog]로그화일을 생성할 수 없습니다.");
			    return;
			}
		}
		try{
		    fw = new FileWriter(F, true);
		}catch(IOException e){
			System.out.println("FileWriter Exception!!");
		    return;
		}
		BufferedWriter bw = new BufferedWriter(fw, 1024);
		PrintWriter pw=new PrintWriter(bw);
		
		pw.print(GetCurTime());
		pw.print("   ");
		pw.println(msg);	
		pw.close();
		
		try{
		    bw.close();
		}catch (IOException e){
			System.out.println("bw.close Exception!!");
		    return;
		}
	}
	
	/**
	  * 현재시간을 구해온다.
	  */
	public String GetCurTime()
	{
		// A formatter is built per call because SimpleDateFormat is not thread-safe. Its output,
		// followed by three spaces, starts every log line.
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		return fm.format(d);
	}
	
}
