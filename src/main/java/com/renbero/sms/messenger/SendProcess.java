/*
 * Runs as a worker thread that forwards queued SMS, LMS and MMS records to a send server over a
 * binary TCP protocol and keeps that line alive. run() loops while IniData.m_Thread_Run is "1": it
 * opens the database, connects the socket, sends a bind packet and reads a 28-byte reply, and if
 * the result field is 0 it repeatedly sleeps, reads records, transmits them through Make_SMSData
 * and sends a line-check packet once nothing has been sent for the configured timeout. Most
 * failures clear the shared alist, close the database and socket, wait 5 or 10 seconds and start
 * again from the database step. Each packet is built big-endian in a ByteBuffer with fixed-width,
 * zero-padded fields and is answered by a fixed-length reply on the same socket, so every send
 * must be paired with exactly one read. MMS records upload their files over HTTP before their
 * packet is sent.
 */
package com.renbero.sms.messenger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SendProcess extends Thread {
	/**
	 * Static, so every SendProcess instance shares one queue; Make_SMSData sends its entries in
	 * index order, and every error path in run() clears it so a reconnect never resends a
	 * half-processed batch.
	 */
	static Vector<SMS_Data> alist = new Vector<SMS_Data>();

	private Socket socket = null;

	private BufferedInputStream bis = null;

	private BufferedOutputStream bos = null;

	LogUtil Log = null;
	/**
	 * Cleared on shutdown; both the outer and inner loops of run() test it.
	 */
	boolean Restart = true;
	DBManager DBStream = null;
	/**
	 * Epoch seconds of the last packet written by sendMessage; it starts at 0, so the first pass
	 * of the inner loop always sees an elapsed time larger than any sane timeout and sends a line
	 * check at once.
	 */
	long Send_Time = 0;

	/**
	 * Only creates the logger and database helper; no socket or database connection exists until
	 * run() calls DBInit and connect.
	 */
	public SendProcess() {
		Log = new LogUtil();
		DBStream = new DBManager();

	}

	/* (Thread Run.메서드)) */
	public void run() {

		Log.FileLogWrite("[SendProcess (run)] Start!!");
		// Starts from an empty queue so records left by an earlier thread are not sent on this
		// connection.
		alist.clear();
		while (Restart) {
			// Checked at the top of every reconnect cycle, so setting m_Thread_Run to anything
			// other than "1" stops the thread at the next retry and releases the database and
			// socket.
			if (!IniData.m_Thread_Run.equals("1")) {
				Restart = false;
				Log.FileLogWrite("[SendProcess (run)] m_Thread_Run = 0 종료!");
				alist.clear();
				DBStream.DBClose();
				this.disconnect();
				break;
			}

			try {
				// The database is opened first and reopened on every cycle, because each failure
				// path below closes it with DBClose before retrying.
				DBStream.DBInit();
			} catch (ClassNotFoundException e) {
				Log.FileLogWrite("[SendProcess (run)] ClassNotFoundException 발생!  ");
				Log.FileLogWrite(printStackTraceToString(e));
				alist.clear();
				DBStream.DBClose();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ei) {
					Log.FileLogWrite("[SendProcess (run)] InterruptedException 발생! ");
					Log.FileLogWrite(printStackTraceToString(ei));
				}
				continue;
			} catch (SQLException e) {
				Log.FileLogWrite("[SendProcess (run)] SQLException 발생!  ");
				Log.FileLogWrite(printStackTraceToString(e));
				alist.clear();
				DBStream.DBClose();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ei) {
					Log.FileLogWrite("[SendProcess (run)] InterruptedException 발생! ");
					Log.FileLogWrite(printStackTraceToString(ei));
				}
				continue;
			}

			// connect also sets a 10-second read timeout, so a server that accepts but never
			// answers the bind raises an IOException in receiveMessage rather than blocking
			// forever.
			try {
				// 서버의 IP 와 Port로 접속(연결)하는 부분
				this.connect(IniData.m_SEND_HOST, Integer.parseInt(IniData.m_SEND_PORT));
			} catch (UnknownHostException e) { // SMS 받는 서버의 접속 Faile
				// (UnknownHost Accept)

				Log.FileLogWrite("[SendProcess (connect)] 알수  없는  호스트 와  포트!![" + IniData.m_SEND_HOST
						+ "] - [" + IniData.m_SEND_PORT + "]");
				Log.FileLogWrite(printStackTraceToString(e));

				alist.clear();
				DBStream.DBClose();
				this.disconnect();
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ei) {
					Log.FileLogWrite("[SendProcess (connect)] InterruptedException 발생! ");
					Log.FileLogWrite(printStackTraceToString(ei));
				}
				continue;
			} catch (IOException e) {

				Log.FileLogWrite("[SendProcess (connect)] IOException 발생  - " + IniData.m_SEND_HOST + " port - " + IniData.m_SEND_PORT);
				Log.FileLogWrite(printStackTraceToString(e));

				alist.clear();
				DBStream.DBClose();
				this.disconnect();
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ei) {
					Log.FileLogWrite("[SendProcess (connect)] InterruptedException 발생! ");
					Log.FileLogWrite(printStackTraceToString(ei));
				}
				continue;
			}

			// The bind must be the first packet on a new socket; the server's 28-byte reply is
			// read right after it.
			try {
				Send_BindPacket();
			} catch (IOException e) {
				Log.FileLogWrite("[SendProcess (Send_BindPacket)] IOException 발생! ");
				Log.FileLogWrite(printStackTraceToString(e));

				alist.clear();
				DBStream.DBClose();
				this.disconnect();
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ei) {
					Log.FileLogWrite("[SendProcess (connect)] InterruptedException 발생! ");
					Log.FileLogWrite(printStackTraceToString(ei));
				}
				continue;
			}

			byte[] rcv_Data = null;

			try {
				rcv_Data = receiveMessage(28);
			} catch (IOException e) {
				Log.FileLogWrite("[SendProcess (receiveMessage)] Bind IOException 발생! ");
				Log.FileLogWrite(printStackTraceToString(e));

				alist.clear();
				DBStream.DBClose();
				this.disconnect();
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ei) {
					Log.FileLogWrite("[SendProcess (connect)] Bind InterruptedException 발생! ");
					Log.FileLogWrite(printStackTraceToString(ei));
				}
				continue;
			}

			// Bind reply layout: 4-byte type, 4-byte length, 4-byte result, 16-byte protocol
			// version; only the result decides what happens next.
			byte[] b_MSGTYPE = ByteUtil.getbytes(rcv_Data, 0, 4);
			byte[] b_MSGLEN = ByteUtil.getbytes(rcv_Data, 4, 4);
			byte[] b_RESULT = ByteUtil.getbytes(rcv_Data, 8, 4);
			byte[] b_P_VERSION = ByteUtil.getbytes(rcv_Data, 12, 16);

			// Result 0 means the bind was accepted; any other value goes to the else branch, which
			// drops the connection and retries unless the value is 77.
			if (ByteUtil.getint(b_RESULT, 0) == 0) {

				Log.FileLogWrite("[Send server connection] OK!!!");
				this.Console_Output("[Send server connection] OK!!!");

				// Normal send cycle: wait, read records, send them, then check whether the line
				// has been idle long enough to need a line-check packet. Every break here drops
				// back to the outer loop, which rebuilds the database connection, socket and bind
				// from scratch.
				while (Restart) {

					if (!IniData.m_Thread_Run.equals("1")) {
						Restart = false;
						Log.FileLogWrite("[SendProcess (run)] m_Thread_Run = 0 Or m_SEND_RUN = 0"
								+ "종료!");
						alist.clear();
						DBStream.DBClose();
						this.disconnect();
						return;
					}

					try {
						// m_SELECT_INTERVAL is in seconds; for example "5" gives a 5000 ms pause
						// between database polls. An interrupt breaks out without the usual
						// 10-second wait.
						Thread.sleep(Integer.parseInt(IniData.m_SELECT_INTERVAL) * 1000);
					} catch (InterruptedException e) {
						Log.FileLogWrite("[Send Thread resstart.] - [InterruptedException 발생!]");
						Log.FileLogWrite(printStackTraceToString(e));

						alist.clear();
						DBStream.DBClose();
						this.disconnect();
						break;
					}

					try {
						// After SQL errors in reading or sending, Send_Skip_Data is called before
						// DBClose, while the database handle is still open.
						DBStream.SMS_DataRead();
					} catch (SQLException e) {
						Log.FileLogWrite("[Send Thread resstart.] - (SMS_DataRead) [SQLException 발생!]");
						Log.FileLogWrite(printStackTraceToString(e));

						alist.clear();
						DBStream.Send_Skip_Data();
						DBStream.DBClose();
						this.disconnect();
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ei) {
							Log.FileLogWrite("[SendProcess (connect)] SMS_DataRead Error! InterruptedException 발생! ");
							Log.FileLogWrite(printStackTraceToString(ei));
						}

						break;
					}

					// Socket Send 처리부분

					try {
						// A false result means a server reply had the wrong type or a file was
						// missing for an MMS upload; the connection is dropped, because the
						// protocol state after a rejected packet is not known.
						if (!Make_SMSData()) {
							Log.FileLogWrite("[Make_SMSData Error] - (Make_SMSData) [패킷 이상 에러 발생!]");
							alist.clear();
							DBStream.DBClose();
							this.disconnect();
							try {
								Thread.sleep(10000);
							} catch (InterruptedException ei) {
								Log.FileLogWrite("[Make_SMSData (connect)] Make_SMSData Error! [패킷 이상 에러 발생!]");
								Log.FileLogWrite(printStackTraceToString(ei));
							}
							break;
						}
					} catch (
					  UnsupportedEncodingException e) {

						Log.FileLogWrite("[Send Thread restart.] - (Make_SMSData) [UnsupportedEncodingException 발생!]");
						Log.FileLogWrite(printStackTraceToString(e));

						alist.clear();
						DBStream.DBClose();
						this.disconnect();
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ei) {
							Log.FileLogWrite("[SendProcess (connect)] SMS_DataRead Error! InterruptedException 발생! ");
							Log.FileLogWrite(printStackTraceToString(ei));
						}
						break;
					} catch (IOException e) {

						Log.FileLogWrite("[Send Thread resstart.] - (Make_SMSData) [IOException 발생!]");
						Log.FileLogWrite(printStackTraceToString(e));

						DBStream.Send_Skip_Data();
						alist.clear();
						DBStream.DBClose();
						this.disconnect();
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ei) {
							Log.FileLogWrite("[SendProcess (connect)] SMS_DataRead Error! InterruptedException 발생! ");
							Log.FileLogWrite(printStackTraceToString(ei));
						}
						break;
					} catch (
					  SQLException e) {

						Log.FileLogWrite("[Send Thread resstart.] - (Make_SMSData) [SQLException 발생!!]");
						Log.FileLogWrite(printStackTraceToString(e));

						DBStream.Send_Skip_Data();
						alist.clear();
						DBStream.DBClose();
						this.disconnect();
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ei) {
							Log.FileLogWrite("[SendProcess (connect)] SMS_DataRead Error! InterruptedException 발생! ");
							Log.FileLogWrite(printStackTraceToString(ei));
						}
						break;

					} catch (
					  Exception e) {

						Log.FileLogWrite("[Send Thread resstart.] - (Make_SMSData) [Exception 발생!!]");
						Log.FileLogWrite(printStackTraceToString(e));

						DBStream.Send_Skip_Data();
						alist.clear();
						DBStream.DBClose();
						this.disconnect();
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ei) {
							Log.FileLogWrite("[SendProcess (connect)] SMS_DataRead Error! InterruptedException 발생! ");
							Log.FileLogWrite(printStackTraceToString(ei));
						}
						break;

					}

					// Elapsed idle time is compared in whole seconds; with m_SOCKET_TIMEOUT "30",
					// a last send at 1000 and now 1031 gives 31 > 30, so a line check goes out,
					// while 1030 gives 30 and does not.
					long TempSend_Time = System.currentTimeMillis() / 1000L;

					if (TempSend_Time - Send_Time > Integer
							.parseInt(IniData.m_SOCKET_TIMEOUT)) {

						Send_Time = TempSend_Time;

						// 마지막 송신 후 설정된 Timeout(초)이 지나면 회선 점검 패킷을 보낸다.

						try {
							Send_LineCHK();
						} catch (IOException e) {

							Log.FileLogWrite("[Send Thread resstart.] - (Send_LineCHK) [IOException 발생!]");
							Log.FileLogWrite(printStackTraceToString(e));

							alist.clear();
							DBStream.DBClose();
							this.disconnect();
							try {
								Thread.sleep(10000);
							} catch (InterruptedException ei) {
								Log.FileLogWrite("[SendProcess (connect)] Send_LineCHK Error! InterruptedException 발생! ");
								Log.FileLogWrite(printStackTraceToString(ei));
							}
							break;
						} // Send_LineCHK 에러처리부분

					}

				}

				// Reached only after the inner loop breaks on an error; the outer while then
				// reconnects.
				Console_Output("[Send server connection] Error Restart!!!");

			} else {
				Log.FileLogWrite("[SMS 서버 재접속.] - [바인드 실패!]");
				Console_Output("[SMS 서버 재접속.] - [바인드 실패!]");
				alist.clear();
				DBStream.DBClose();
				this.disconnect();

				// The wait happens before the 77 test, so an authentication error is still logged
				// and paused on before the thread stops; if this sleep is interrupted, continue
				// skips the 77 test and the thread reconnects instead of stopping.
				try {
					Thread.sleep(10000);

				} catch (InterruptedException ei) {
					Log.FileLogWrite("[SendProcess (connect)] auth Error! InterruptedException 발생! ");
					Log.FileLogWrite(printStackTraceToString(ei));
					continue;
				}

				// 77 : 인증 에러, 연결 종료

				if (ByteUtil.getint(b_RESULT, 0) == 77) {
					Log.FileLogWrite("[SendProcess (connect)] 인증에러! 연결종료 !!!");
					this.Console_Output("[SendProcess (connect)] 인증에러! 연결종료 !!!");
					break;
				}

			}
		} // end While(re-start infinity while)
		return;
	}

	/**
	 * Socket Connect 및 Socket Open 부분.
	 */
	public void connect(String host, int port) throws UnknownHostException, IOException {
		// Opens a fresh socket each call; callers run disconnect() first on every retry, so the
		// previous streams are released before these fields are overwritten.
		socket = new Socket(InetAddress.getByName(host), port);
		bis = new BufferedInputStream(socket.getInputStream());
		bos = new BufferedOutputStream(socket.getOutputStream());
		// Applies to every later read: a read that waits more than 10 seconds throws
		// SocketTimeoutException, an IOException that the callers treat as a broken line.
		socket.setSoTimeout(10000);
	}

	/**
	 * Overwrites every byte of buf with zero in place.
	 */
	public void ZeroBuffer(byte[] buf) {
		for (int i = 0; i < buf.length; i++)
			buf[i] = 0x00;
	}

	/**
	 * Sets Send_Time before writing, so bind, data and line-check packets all reset the idle timer
	 * used by run().
	 */
	public void sendMessage(byte[] message) throws IOException {

		// 마지막 송신 시각 기록 (회선 점검 주기 계산용)
		Send_Time = System.currentTimeMillis() / 1000L;

		// flush pushes the whole packet out at once; without it a packet could sit in the buffered
		// stream while receiveMessage waits for its reply.
		bos.write(message);
		bos.flush();

	}

	/**
	 * Returns exactly RcvLen bytes or throws; there is no partial result.
	 */
	public byte[] receiveMessage(int RcvLen) throws IOException {

		byte[] buf = new byte[RcvLen];
		// readNBytes keeps reading until RcvLen bytes arrive or the stream ends, so replies split
		// across several TCP segments are joined here; a short count means the peer closed the
		// connection.
		int read = bis.readNBytes(buf, 0, RcvLen);
		if (read < RcvLen) {
			throw new EOFException("line closed after " + read + " of " + RcvLen + " bytes");
		}

		return buf;
	}

	/**
	 * Safe to call repeatedly: each field is set to null after closing, so a second call does
	 * nothing; an IOException is logged and not rethrown.
	 */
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

		} catch (IOException e) {
			Log.FileLogWrite("[SendProcess (disconnect)] IOException 발생  ");
			Log.FileLogWrite(printStackTraceToString(e));
		}
	}

	/**
	 * Bind packet: 8-byte header (type 0, length 72) followed by user ID, password, reserved, line
	 * type "S" and program info, each zero-padded to its fixed width.
	 */
	public void Send_BindPacket() throws IOException {

		String ret = "";
		int MSGTYPE = 0;
		int MSGLEN = 72; // 16ID+16PWD+4Reserved+4LINE_TYPE+32PGM_INFO (헤더 8바이트 제외)

		String ID = IniData.m_CONNECT_USER;
		String PWD = IniData.m_CONNECT_PASSWORD;
		String Reserved = "";
		String LINE_TYPE = "S";
		String PGM_INFO = "";

		// 80 = 8 header bytes + the 72 bytes counted in MSGLEN.
		ByteBuffer buffer = ByteBuffer.allocate(80);
		buffer.putInt(MSGTYPE);
		buffer.putInt(MSGLEN);

		// rightPad only lengthens: an ID shorter than 16 characters is filled with '\0', and
		// getBytes() uses the platform default charset.
		ret = StringUtils.rightPad(ID, 16, '\0');
		buffer.put(ret.getBytes());

		ret = StringUtils.rightPad(PWD, 16, '\0');
		buffer.put(ret.getBytes());

		ret = StringUtils.rightPad(Reserved, 4, '\0');
		buffer.put(ret.getBytes());

		ret = StringUtils.rightPad(LINE_TYPE, 4, '\0');
		buffer.put(ret.getBytes());

		ret = StringUtils.rightPad(PGM_INFO, 32, '\0');
		buffer.put(ret.getBytes());

		// array() returns the whole 80-byte backing array regardless of flip, so the full
		// fixed-size packet is sent.
		buffer.flip();
		byte[] Bind_Data = buffer.array();
		sendMessage(Bind_Data);
	}

	/**
	 * 읽어온 목록을 SMS / LMS / MMS 로 나누어 전송한다.
	 *
	 * @throws SQLException
	 * @throws Exception
	 */
	public boolean Make_SMSData() throws IOException,
			UnsupportedEncodingException, SQLException, Exception {
		// Per-type counters, logged after the loop; they count packets the server accepted, not
		// records read.
		int send_SMS = 0;
		int send_LMS = 0;
		int send_MMS = 0;
		boolean Error_Flag = true;
		// An empty queue counts as success and skips opening the prepared statements.
		if (alist.size() == 0) {
			return Error_Flag;
		}
			// pstmt_Open and pstmt_Close bracket the loop; ReadData_Update inside the loop runs
			// between them.
			DBStream.pstmt_Open();

			for (int aListidx = 0; aListidx < alist.size(); aListidx++) {
				SMS_Data SMSObj = alist.get(aListidx);

				// m_MsgType "0" selects the short SMS packet; any other value is LMS when there
				// are no files and MMS when m_filecnt is above 0.
				if (SMSObj.m_MsgType.equals("0")) { // 단문
					if (!Send_SMSData(SMSObj.m_szPhone, SMSObj.m_szCallback,
							SMSObj.m_szMsg, SMSObj.m_iMsgID)) {
						Error_Flag = false;
						break;
					}
					send_SMS++;
				} else { // LMS / MMS
					// For LMS and MMS, m_szMsg is sent as the subject and m_szText as the body;
					// for SMS, m_szMsg is the body.
					if (SMSObj.m_filecnt == 0) {
						if (!Send_LMSData(SMSObj.m_szPhone,
								SMSObj.m_szCallback, SMSObj.m_szMsg,
								SMSObj.m_szText, SMSObj.m_iMsgID)) {
							Error_Flag = false;
							break;

						}
						send_LMS++;
					} else {
						// MMS 멀티미디어 전송을 위한 파일업로드 처리
						try {
							// The files are uploaded before the MMS packet, so the server can
							// already find them when the packet arrives.
							MMSFile_Upload(SMSObj.m_iMsgID, SMSObj.m_filecnt,
									SMSObj.m_file_path1, SMSObj.m_file_path2,
									SMSObj.m_file_path3, SMSObj.m_file_path4,
									SMSObj.m_file_path5);
						} catch (FileNotFoundException e) {
							// A missing file marks the record with ReadData_Update so it is not
							// picked up again, then stops the batch with false; other upload
							// exceptions propagate to run().
							Log.FileLogWrite(printStackTraceToString(e));
							Error_Flag = false;
							DBStream.ReadData_Update(SMSObj.m_iMsgID);
							break;
						}

						if (!Send_MMSData(SMSObj.m_szPhone,
								SMSObj.m_szCallback, SMSObj.m_szMsg,
								SMSObj.m_szText, SMSObj.m_iMsgID)) {
							Error_Flag = false;
							break;
						}
						send_MMS++;
					}
				}
				// Called only after the server accepted the packet, so a failure at record N
				// leaves records N and later unmarked.
				DBStream.ReadData_Update(SMSObj.m_iMsgID);
			}
			// On a break the queue is still cleared and statements closed before returning false;
			// if an exception is thrown instead, these lines are skipped and run() clears the
			// queue.
			alist.clear();
			DBStream.pstmt_Close();
			Log.FileLogWrite("Send Record - [" + send_SMS + "] - [SMS]");
			Log.FileLogWrite("Send Record - [" + send_LMS + "] - [LMS]");
			Log.FileLogWrite("Send Record - [" + send_MMS + "] - [MMS]");

		return Error_Flag;
	}

	/**
	 * 파일 업로드
	 *
	 * @throws Exception
	 */
	public void MMSFile_Upload(int p_iMsgID, int p_filecnt,
			String p_file_path1, String p_file_path2, String p_file_path3,
			String p_file_path4, String p_file_path5) throws Exception {

		// Only the first p_filecnt slots are filled; for example p_filecnt 2 uploads path1 and
		// path2 and ignores path3 to path5.
		FileBody bin1 = null;
		FileBody bin2 = null;
		FileBody bin3 = null;
		FileBody bin4 = null;
		FileBody bin5 = null;

		// File Upload
		HttpClient httpclient = new DefaultHttpClient();
		// Connect timeout 30 s and read timeout 60 s, in milliseconds, separate from the 10-second
		// socket timeout of the send line.
		httpclient.getParams().setParameter(
				"http.connection.timeout", 30000);
		httpclient.getParams().setParameter(
				"http.socket.timeout", 60000);

		try {
			HttpPost httppost = new HttpPost("http://"
					+ IniData.m_FILEUPLOAD_HOST + ":"
					+ IniData.m_FILEUPLOAD_PORT + "/smsprj/"
					+ IniData.m_FILEUPLOAD_FILENAME);

			if (p_filecnt >= 1) {
				bin1 = new FileBody(new File(p_file_path1));
			}

			if (p_filecnt >= 2) {
				bin2 = new FileBody(new File(p_file_path2));
			}

			if (p_filecnt >= 3) {
				bin3 = new FileBody(new File(p_file_path3));
			}

			if (p_filecnt >= 4) {
				bin4 = new FileBody(new File(p_file_path4));
			}

			if (p_filecnt >= 5) {
				bin5 = new FileBody(new File(p_file_path5));
			}

			// The message ID, file count and user ID go as text parts so the server can link the
			// files to the record; wFileCnt sends p_filecnt as given, even though at most five
			// files are attached.
			StringBody wMsgID = new StringBody(String.valueOf(p_iMsgID));
			StringBody wFileCnt = new StringBody(String.valueOf(p_filecnt));
			StringBody UserID = new StringBody(IniData.m_CONNECT_USER);

			MultipartEntity reqEntity = new MultipartEntity();

			reqEntity.addPart("wMsgID", wMsgID);
			reqEntity.addPart("wFileCnt", wFileCnt);
			reqEntity.addPart("UserID", UserID);

			if (p_filecnt >= 1) {
				reqEntity.addPart("bin1", bin1);
			}

			if (p_filecnt >= 2) {
				reqEntity.addPart("bin2", bin2);
			}

			if (p_filecnt >= 3) {
				reqEntity.addPart("bin3", bin3);
			}

			if (p_filecnt >= 4) {
				reqEntity.addPart("bin4", bin4);
			}

			if (p_filecnt >= 5) {
				reqEntity.addPart("bin5", bin5);
			}

			httppost.setEntity(reqEntity);

			// Any transport error from execute propagates out of this method; the connection
			// manager is still shut down by the finally block.
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			// The body is consumed before the status check so the connection is released on both
			// success and failure.
			EntityUtils.consume(resEntity);
			// Status 300 and above, including redirects, is treated as a failed upload.
			if (response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("upload failed: " + response.getStatusLine());
			}
		} finally {
			try {
				// Shutdown errors are swallowed so they cannot hide the outcome of the upload.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * SMS Send
	 */

	public boolean Send_SMSData(String DSTADDR, String CALLBACK,
			String TEXT, int SN) throws IOException,
			UnsupportedEncodingException {

		// SMS packet: 12-byte header (type 2, length 264, TID 0), then origin, destination and
		// callback at 32 bytes each, 160 bytes of text and a 4-byte serial number.
		String ret = "";
		int MSGTYPE = 2;
		int MSGLEN = 264;
		int TID = 0;
		String ORGADDR = "ORG";

		// 272 = 8 + 264, where 264 = 4 TID + 3 × 32 + 160 + 4 SN.
		ByteBuffer buffer = ByteBuffer.allocate(272);
		buffer.putInt(MSGTYPE);
		buffer.putInt(MSGLEN);
		buffer.putInt(TID);

		ret = StringUtils.rightPad(ORGADDR, 32, '\0');
		buffer.put(ret.getBytes());

		ret = StringUtils.rightPad(DSTADDR, 32, '\0');
		buffer.put(ret.getBytes());

		ret = StringUtils.rightPad(CALLBACK, 32,
				'\0');
		buffer.put(ret.getBytes());

		// The text is copied into a zero-filled 160-byte field and cut at 160 bytes; for example
		// 20 Hangul characters encode to 40 bytes and leave 120 zero bytes.
		byte[] sms_content = new byte[160];

		// The charset follows the configured database: MS949 for MSSQL, EUC-KR otherwise.
		if (IniData.m_DB_NAME.equalsIgnoreCase("MSSQL")) {
			System.arraycopy(TEXT.getBytes("MS949"), 0, sms_content, 0,
					Math.min(TEXT.getBytes("MS949").length, sms_content.length));
		} else {
			System.arraycopy(TEXT.getBytes("euc-kr"), 0, sms_content, 0,
					Math.min(TEXT.getBytes("euc-kr").length, sms_content.length));
		}

		buffer.put(sms_content);
		buffer.putInt(SN);

		buffer.flip();
		byte[] SendSMS_Data = buffer.array();
		sendMessage(SendSMS_Data);

		// The 16-byte reply holds type, length, TID and SN; success is decided by the type field
		// alone.
		byte[] rcv_Data = receiveMessage(16);

		byte[] b_MSGTYPE = ByteUtil.getbytes(rcv_Data, 0, 4);
		byte[] b_MSGLEN = ByteUtil.getbytes(rcv_Data, 4, 4);
		byte[] b_TID = ByteUtil.getbytes(rcv_Data, 8, 4);
		byte[] b_SN = ByteUtil.getbytes(rcv_Data, 12, 4);

		// Type 4 is the accepted reply for SMS, LMS and MMS alike.
		if (ByteUtil.getint(b_MSGTYPE, 0) == 4) { // Send_SMS Response
			return true;
		} else { // False
			return false;
		}
	}

	/**
	 * LMS Send
	 */

	public boolean Send_LMSData(String DSTADDR, String CALLBACK,
			String SUBJECT, String TEXT, int SN) throws IOException,
			UnsupportedEncodingException {

		// LMS packet: same header and address fields as SMS with type 3, then a 160-byte subject,
		// a 2000-byte body and the serial number.
		String ret = "";
		int MSGTYPE = 3;
		int MSGLEN = 2264;
		int TID = 0;
		String ORGADDR = "ORG";

		// 2272 = 8 + 2264, where 2264 = 4 + 96 + 160 + 2000 + 4.
		ByteBuffer buffer = ByteBuffer.allocate(2272);
		buffer.putInt(MSGTYPE);
		buffer.putInt(MSGLEN);
		buffer.putInt(TID);

		ret = StringUtils.rightPad(ORGADDR, 32, '\0');
		buffer.put(ret.getBytes());

		ret = StringUtils.rightPad(DSTADDR, 32, '\0');
		buffer.put(ret.getBytes());

		ret = StringUtils.rightPad(CALLBACK, 32,
				'\0');
		buffer.put(ret.getBytes());

		// Subject and body are encoded with the same charset rule as SMS and each is truncated to
		// its own field width.
		byte[] lms_subject = new byte[160];
		if (IniData.m_DB_NAME.equalsIgnoreCase("MSSQL")) {
			System.arraycopy(SUBJECT.getBytes("MS949"), 0, lms_subject, 0,
					Math.min(SUBJECT.getBytes("MS949").length, lms_subject.length));
		} else {
			System.arraycopy(SUBJECT.getBytes("euc-kr"), 0, lms_subject, 0,
					Math.min(SUBJECT.getBytes("euc-kr").length, lms_subject.length));
		}

		buffer.put(lms_subject);

		byte[] lms_text = new byte[2000];
		if (IniData.m_DB_NAME.equalsIgnoreCase("MSSQL")) {
			System.arraycopy(TEXT.getBytes("MS949"), 0, lms_text, 0,
					Math.min(TEXT.getBytes("MS949").length, lms_text.length));
		} else {
			System.arraycopy(TEXT.getBytes("euc-kr"), 0, lms_text, 0,
					Math.min(TEXT.getBytes("euc-kr").length, lms_text.length));
		}

		buffer.put(lms_text);
		buffer.putInt(SN);

		buffer.flip();
		byte[] SendLMS_Data = buffer.array();
		sendMessage(SendLMS_Data);

		// Read straight after the send, so a reply that does not arrive within the socket timeout
		// throws IOException to Make_SMSData.
		byte[] rcv_Data = receiveMessage(16);

		byte[] b_MSGTYPE = ByteUtil.getbytes(rcv_Data, 0, 4);
		byte[] b_MSGLEN = ByteUtil.getbytes(rcv_Data, 4, 4);
		byte[] b_TID = ByteUtil.getbytes(rcv_Data, 8, 4);
		byte[] b_SN = ByteUtil.getbytes(rcv_Data, 12, 4);

		if (ByteUtil.getint(b_MSGTYPE, 0) == 4) { // Send Response
			return true;
		} else { // False
			return false;
		}
	}

	/**
	 * MMS send
	 */

	public boolean Send_MMSData(String DSTADDR, String CALLBACK,
			String SUBJECT, String TEXT, int SN) throws IOException,
			UnsupportedEncodingException {

		String ret = "";
		// Same layout and size as the LMS packet; only the type value 7 differs, and the files
		// were uploaded beforehand.
		int MSGTYPE = 7;
		int MSGLEN = 2264;
		int TID = 0;
		String ORGADDR = "ORG";

		ByteBuffer buffer = ByteBuffer.allocate(2272);
		buffer.putInt(MSGTYPE);
		buffer.putInt(MSGLEN);
		buffer.putInt(TID);

		ret = StringUtils.rightPad(ORGADDR, 32, '\0');
		buffer.put(ret.getBytes());

		ret = StringUtils.rightPad(DSTADDR, 32, '\0');
		buffer.put(ret.getBytes());

		ret = StringUtils.rightPad(CALLBACK, 32,
				'\0');
		buffer.put(ret.getBytes());

		// The subject and body fields reuse the LMS widths of 160 and 2000 bytes.
		byte[] lms_subject = new byte[160];
		if (IniData.m_DB_NAME.equalsIgnoreCase("MSSQL")) {
			System.arraycopy(SUBJECT.getBytes("MS949"), 0, lms_subject, 0,
					Math.min(SUBJECT.getBytes("MS949").length, lms_subject.length));
		} else {
			System.arraycopy(SUBJECT.getBytes("euc-kr"), 0, lms_subject, 0,
					Math.min(SUBJECT.getBytes("euc-kr").length, lms_subject.length));
		}

		buffer.put(lms_subject);

		byte[] lms_text = new byte[2000];
		if (IniData.m_DB_NAME.equalsIgnoreCase("MSSQL")) {
			System.arraycopy(TEXT.getBytes("MS949"), 0, lms_text, 0,
					Math.min(TEXT.getBytes("MS949").length, lms_text.length));
		} else {
			System.arraycopy(TEXT.getBytes("euc-kr"), 0, lms_text, 0,
					Math.min(TEXT.getBytes("euc-kr").length, lms_text.length));
		}

		buffer.put(lms_text);
		buffer.putInt(SN);

		buffer.flip();
		byte[] SendMMS_Data = buffer.array();
		sendMessage(SendMMS_Data);

		byte[] rcv_Data = receiveMessage(16);

		byte[] b_MSGTYPE = ByteUtil.getbytes(rcv_Data, 0, 4);
		byte[] b_MSGLEN = ByteUtil.getbytes(rcv_Data, 4, 4);
		byte[] b_TID = ByteUtil.getbytes(rcv_Data, 8, 4);
		byte[] b_SN = ByteUtil.getbytes(rcv_Data, 12, 4);

		if (ByteUtil.getint(b_MSGTYPE, 0) == 4) { // Send Response
			return true;
		} else { // False
			return false;
		}
	}

	/**
	 * Connection Keep(Schedule refresh)
	 */
	public void Send_LineCHK() throws IOException {
		// Line-check packet: type 100, length 4, then a 4-byte sequence number with the fixed
		// value 1004, 12 bytes in total.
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
		// The 12-byte reply is read and discarded; the check fails only if the reply does not
		// arrive in full within the socket timeout.
		receiveMessage(12);

		Log.FileLogWrite("[SendProcess] Send_LineCHK ! ");
	}

	/**
	 * Builds the same text as printStackTrace: the exception's toString, then one tab-indented
	 * "at" line per stack frame; if building it fails, only toString is returned.
	 */
	public static String printStackTraceToString(Throwable e) {
		StringBuffer sb = new StringBuffer();

		try {
			sb.append(e.toString());
			sb.append("\n");
			StackTraceElement[] element = e.getStackTrace();
			for (int idx = 0; idx < element.length; idx++) {
				sb.append("\tat ");
				sb.append(element[idx].toString());
				sb.append("\n");
			}
		} catch (Exception ex) {
			return e.toString();
		}
		return sb.toString();
	}

	public void Console_Output(String str) {
		// A new formatter per call, since SimpleDateFormat holds mutable state and is not safe to
		// share between threads.
		SimpleDateFormat console_fm = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date console_d = new Date();
		System.out.println(console_fm.format(console_d) + " >>>  " + str);
	}
}
