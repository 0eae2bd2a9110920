package com.renbero.sms.messenger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class ReportProcess extends Thread {

	private Socket socket = null;
	private BufferedInputStream bis = null;
	private BufferedOutputStream bos = null;
	LogUtil Log = null;

	boolean Restart = true;

	long Send_Time = 0;
	static Vector<SMSReport_Data> areport_list = new Vector<SMSReport_Data>();

	public ReportProcess() {
		Log = new LogUtil();
	}

	public void run() {

		Log.FileLogWrite("[Report Process (run)] Start!!");

		byte[] rcv_Data = null;

		areport_list.clear();
		while (Restart) {

			if (!IniData.m_Thread_Run.equals("1")) {
				Restart = false;
				Log.FileLogWrite("[Report Process (run)] m_Thread_Run = 0 \uc885\ub8cc!");
				disconnect();
				break;
			}

			try {
				connect(IniData.m_REPORT_HOST, Integer.parseInt(IniData.m_REPORT_PORT));
			} catch (UnknownHostException e) {
				Log.FileLogWrite("[ReportProcess (connect)] \uc54c\uc218  \uc5c6\ub294  \ud638\uc2a4\ud2b8 \uc640  \ud3ec\ud2b8!![" + IniData.m_REPORT_HOST + "] - ["
						+ IniData.m_REPORT_PORT + "]");
				Log.FileLogWrite(printStackTraceToString(e));

				disconnect();

				try {
					Thread.sleep(10000);
					continue;
				} catch (InterruptedException e3) {
					Log.FileLogWrite("[ReportProcess (connect)] InterruptedException \ubc1c\uc0dd! ");
					Log.FileLogWrite(printStackTraceToString(e3));
					continue;
				}
				
			} catch (IOException e1) {

				Log.FileLogWrite("[ReportProcess (connect)] IOException \ubc1c\uc0dd  - " + IniData.m_REPORT_HOST + " port - "
						+ IniData.m_REPORT_PORT);
				Log.FileLogWrite(printStackTraceToString(e1));

				disconnect();

				try {
					Thread.sleep(10000);
					continue;
				} catch (InterruptedException e3) {
					Log.FileLogWrite("[ReportProcess (connect)] InterruptedException \ubc1c\uc0dd! ");
					Log.FileLogWrite(printStackTraceToString(e3));
					continue;
				}
			}

			try {
				Send_BindPacket();
			} catch (IOException e1) {

				Log.FileLogWrite("[ReportProcess (Send_BindPacket)] IOException \ubc1c\uc0dd! ");
				Log.FileLogWrite(printStackTraceToString(e1));
				disconnect();

				try {
					Thread.sleep(10000);
					continue;
				} catch (InterruptedException e3) {
					Log.FileLogWrite("[ReportProcess (connect)] InterruptedException \ubc1c\uc0dd! ");
					Log.FileLogWrite(printStackTraceToString(e3));
					continue;
				}
			}

			try {
				rcv_Data = receiveMessage(28);
			} catch (IOException e) {
				Log.FileLogWrite("[ReportProcess (receiveMessage)] Bind IOException \ubc1c\uc0dd! ");
				Log.FileLogWrite(printStackTraceToString(e));
				disconnect();

				try {
					Thread.sleep(10000);
					continue;
				} catch (InterruptedException e2) {
					Log.FileLogWrite("[ReportProcess (connect)] Bind InterruptedException \ubc1c\uc0dd! ");
					Log.FileLogWrite(printStackTraceToString(e2));
					continue;
				}
			}

			byte[] b_MSGTYPE = ByteUtil.getbytes(rcv_Data, 0, 4);

			byte[] b_MSGLEN = ByteUtil.getbytes(rcv_Data, 4, 4);

			byte[] b_RESULT = ByteUtil.getbytes(rcv_Data, 8, 4);

			byte[] b_REMARK = ByteUtil.getbytes(rcv_Data, 12, 16);

			if (ByteUtil.getint(b_RESULT, 0) == 0) {
				Log.FileLogWrite("[Report server connection] OK!!!");
				Console_Output("[Report server connection] OK!!!");
			} else {
				Log.FileLogWrite("[SMS 서버 재접속. Report] - [바인드 실패!]");
				Console_Output("[SMS 서버 재접속. Report] - [바인드 실패!]");
				disconnect();

				try {
					Thread.sleep(10000);
				} catch (InterruptedException e3) {
					Log.FileLogWrite("[ReportProcess (connect)] auth Error! InterruptedException \ubc1c\uc0dd! ");
					Log.FileLogWrite(printStackTraceToString(e3));
					continue;
				}

				// result 77: authentication error, stop reconnecting
				if (ByteUtil.getint(b_RESULT, 0) == 77) {
					Log.FileLogWrite("[ReportProcess (connect)] \uc778\uc99d\uc5d0\ub7ec! \uc5f0\uacb0\uc885\ub8cc !!!");
					Console_Output("[ReportProcess (connect)] \uc778\uc99d\uc5d0\ub7ec! \uc5f0\uacb0\uc885\ub8cc !!!");
					break;
				}
				continue;
			}

			while (Restart) {

				if (!IniData.m_Thread_Run.equals("1")) {
					Restart = false;
					Log.FileLogWrite("[Report Process (run)] m_Thread_Run = 0 Or m_REPORT_RUN = 0\uc885\ub8cc!");
					disconnect();
					return;
				}

				byte[] Report_Data = null;

				try {

					Report_Data = receiveMessage(104);

				} catch (SocketTimeoutException e2) {

					long TempSend_Time = System.currentTimeMillis() / 1000;

					if (TempSend_Time - Send_Time > Integer.parseInt(IniData.m_SOCKET_TIMEOUT)) {
						Send_Time = TempSend_Time;
						try {
							Send_LineCHK();
						} catch (IOException e) {
							Log.FileLogWrite("[Report Thread resstart.] - (Send_LineCHK) [IOException \ubc1c\uc0dd!]");
							Log.FileLogWrite(printStackTraceToString(e));
							disconnect();

							try {
								Thread.sleep(10000);
								break;
							} catch (InterruptedException e3) {
								Log.FileLogWrite(
										"[Report Process (connect)] Send_LineCHK Error! InterruptedException \ubc1c\uc0dd! ");
								Log.FileLogWrite(printStackTraceToString(e3));
								break;
							}
						}
					}

					continue;
				} catch (IOException e2) {
					Log.FileLogWrite("[ReportProcess (receiveMessage)] IOException \ubc1c\uc0dd! ");
					Log.FileLogWrite(printStackTraceToString(e2));
					disconnect();

					try {
						Thread.sleep(10000);
						break;
					} catch (InterruptedException e3) {
						Log.FileLogWrite("[ReportProcess (connect)] InterruptedException \ubc1c\uc0dd! ");
						Log.FileLogWrite(printStackTraceToString(e3));
						break;
					}

				}

				// A report that comes while stopping gets no ACK, so the gateway sends it again
				// after the next bind; the check at the loop's top then ends the line.
				if (!IniData.m_Thread_Run.equals("1")) continue;

				byte[] br_MSGTYPE = ByteUtil.getbytes(Report_Data, 0, 4);
				byte[] br_MSGLEN = ByteUtil.getbytes(Report_Data, 4, 4);
				byte[] br_RESULT = ByteUtil.getbytes(Report_Data, 8, 4);
				byte[] br_REMARK = ByteUtil.getbytes(Report_Data, 12, 32);
				byte[] br_MOID = ByteUtil.getbytes(Report_Data, 44, 32);
				byte[] br_SN = ByteUtil.getbytes(Report_Data, 76, 4);
				byte[] br_DELIVERTIME = ByteUtil.getbytes(Report_Data, 80, 16);
				byte[] br_TELECOM = ByteUtil.getbytes(Report_Data, 96, 8);

				if (ByteUtil.getint(br_MSGTYPE, 0) != 5) {

					Log.FileLogWrite("[Report Packet format Error!.] ");

					try {
						try {
							Send_ReportACKError();
						} catch (IOException e) {
							Log.FileLogWrite("[ReportProcess (receiveMessage)] Bind IOException \ubc1c\uc0dd! ");
							Log.FileLogWrite(printStackTraceToString(e));
						}
					} catch (Throwable e) {
					}
					
					disconnect();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						Log.FileLogWrite("[ReportProcess (connect)] Bind InterruptedException \ubc1c\uc0dd! ");
						Log.FileLogWrite(printStackTraceToString(e));
					}
					
					break;
				}

				SMSReport_Data SMSObj = new SMSReport_Data();
				SMSObj.m_rstate = ByteUtil.getint(br_RESULT, 0);
				SMSObj.m_SN = ByteUtil.getint(br_SN, 0);
				SMSObj.m_delivertime = new String(br_DELIVERTIME, 0, 14);
				SMSObj.m_telecom = new String(br_TELECOM, 0, 3);

				synchronized (areport_list) {
					areport_list.add(SMSObj);
				}

				Log.FileReportLogWrite(ByteUtil.getint(br_RESULT, 0) + "|" + ByteUtil.getint(br_SN, 0) + "|" + 
														 new String(br_DELIVERTIME, 0, 14) + "|" +
														 new String(br_TELECOM, 0, 3));

				// acknowledge the received report
				try {
					Send_ReportACK();
				} catch (IOException e) {
					Log.FileLogWrite("[Report Thread resstart.] - (Send_ReportACK) [IOException \ubc1c\uc0dd!]");
					Log.FileLogWrite(printStackTraceToString(e));

					disconnect();

					try {
						Thread.sleep(10000);
						break;
					} catch (InterruptedException e3) {
						Log.FileLogWrite(
								"[Report Process (connect)] Send_ReportACK Error! InterruptedException \ubc1c\uc0dd! ");
						Log.FileLogWrite(printStackTraceToString(e3));
						break;
					}
				}

			}
			Console_Output("[Report server connection] Error Restart!!!");
		}
	}

	public void connect(String host, int port) throws UnknownHostException, IOException {

		socket = new Socket(InetAddress.getByName(host), port);
		socket.setSoTimeout(60000);
		bis = new BufferedInputStream(socket.getInputStream());
		bos = new BufferedOutputStream(socket.getOutputStream());

	}

	public void ZeroBuffer(byte[] buf) {
		for (int i = 0; i < buf.length; ++i) {
			buf[i] = 0;
		}
	}

	public void Send_BindPacket() throws IOException {

		String ret = "";

		int MSGTYPE = 0;
		int MSGLEN = 72;

		String ID = IniData.m_CONNECT_USER;
		String PWD = IniData.m_CONNECT_PASSWORD;
		String Reserved = "";
		String LINE_TYPE = "R";
		String PGM_INFO = "";


		ByteBuffer buffer = ByteBuffer.allocate(80);

		buffer.putInt(MSGTYPE);
		buffer.putInt(MSGLEN);
		ret = StringUtils.rightPad(ID, 16, '\u0000');
		buffer.put(ret.getBytes());
		ret = StringUtils.rightPad(PWD, 16, '\u0000');
		buffer.put(ret.getBytes());
		ret = StringUtils.rightPad(Reserved, 4, '\u0000');
		buffer.put(ret.getBytes());
		ret = StringUtils.rightPad(LINE_TYPE, 4, '\u0000');
		buffer.put(ret.getBytes());
		ret = StringUtils.rightPad(PGM_INFO, 32, '\u0000');
		buffer.put(ret.getBytes());

		buffer.flip();
		byte[] Bind_Data = buffer.array();

		sendMessage(Bind_Data);

	}

	public void Send_LineCHK() throws IOException {

		int MSGTYPE = 100;
		int MSGLEN = 4;
		int SN = 1004;

		ByteBuffer buffer = ByteBuffer.allocate(12);

		buffer.putInt(MSGTYPE);
		buffer.putInt(MSGLEN);
		buffer.putInt(SN);

		buffer.flip();
		byte[] SendLINECHK_Data = buffer.array();

		sendMessage(SendLINECHK_Data);

		receiveMessage(12);

		Log.FileLogWrite("[ReportProcess ] Send_LineCHK! ");
	}

	public void Send_ReportACK() throws IOException {

		int MSGTYPE = 6;
		int MSGLEN = 4;
		int RESULT = 0;

		ByteBuffer buffer = ByteBuffer.allocate(12);

		buffer.putInt(MSGTYPE);
		buffer.putInt(MSGLEN);
		buffer.putInt(RESULT);

		buffer.flip();
		byte[] ReportACK_Data = buffer.array();

		sendMessage(ReportACK_Data);
	}

	public void Send_ReportACKError() throws IOException {

		int MSGTYPE = 6;
		int MSGLEN = 4;
		int RESULT = 1;

		ByteBuffer buffer = ByteBuffer.allocate(12);

		buffer.putInt(MSGTYPE);
		buffer.putInt(MSGLEN);
		buffer.putInt(RESULT);

		buffer.flip();
		byte[] ReportACK_Data = buffer.array();
		sendMessage(ReportACK_Data);
	}

	public void sendMessage(byte[] message) throws IOException {

		Send_Time = System.currentTimeMillis() / 1000;
		bos.write(message);
		bos.flush();

	}

	public byte[] receiveMessage(int RcvLen) throws IOException, SocketTimeoutException {

		byte[] buf = new byte[RcvLen];
		int read = bis.readNBytes(buf, 0, RcvLen);
		if (read < RcvLen) {
			throw new EOFException("line closed after " + read + " of " + RcvLen + " bytes");
		}

		return buf;

	}

	public void disconnect() {
		try {
			if (bis != null) {
				bis.close();
				bis = null;
			}
			if (bos != null) {
				bos.close();
				bos = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException ioe) {
			Log.FileLogWrite("[Report Process (disconnect)] IOException \ubc1c\uc0dd  ");
			Log.FileLogWrite(printStackTraceToString(ioe));
		}
	}
	public static String printStackTraceToString(Throwable e) {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(e.toString());
			sb.append("\n");
			StackTraceElement[] element = e.getStackTrace();
			for (int idx = 0; idx < element.length; ++idx) {
				sb.append("\tat ");
				sb.append(element[idx].toString());
				sb.append("\n");
			}
		} catch (Exception ex) {
			return e.toString();
		}
		return sb.toString();
	}
	
	public void Console_Output(String str){

		 SimpleDateFormat console_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 
		 Date console_d = new Date();
		 
		 System.out.println(console_fm.format(console_d) + " >>>  " +str);

	}
}
