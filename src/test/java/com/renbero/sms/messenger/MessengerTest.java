/*
 * Runs end-to-end checks in @Order sequence against MariaDB and the gateway process that setUp
 * starts once. running() starts SendProcess, ReportProcess, ReportManager and DBMover a single
 * time and keeps them in static fields, so later tests reuse the same threads. Each test inserts
 * rows into SMS_SEND, then reads the results from the gateway's printed lines or from the row's
 * columns as it moves. Some tests change static IniData values and restore them. Test 12 ends all
 * four threads and the gateway, so it must stay last.
 */
package com.renbero.sms.messenger;

import static com.renbero.sms.messenger.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The messenger's jobs against MariaDB and the stand-in gateway, with the four threads that
 * Messenger starts running on the sample cfg.
 */
@TestMethodOrder(OrderAnnotation.class)
class MessengerTest {
	static SendProcess send;
	static ReportProcess report;
	static ReportManager reportManager;
	static DBMover mover;

	@BeforeAll
	static void setUp() throws Exception {
		config("SMS_SEND", "SMS_LOG");
		startStub();
	}

	@AfterAll
	static void tearDown() {
		IniData.m_Thread_Run = "0";
		stub.destroy();
	}

	/** The threads as Messenger.main starts them, once. */
	static void running() {
		// The null check makes this idempotent: the first test that calls it starts the threads,
		// and later calls do nothing.
		if (send != null) return;
		send = new SendProcess();
		report = new ReportProcess();
		reportManager = new ReportManager();
		mover = new DBMover();
		for (Thread t : new Thread[] { send, report, reportManager, mover }) {
			t.setDaemon(true);
			t.start();
		}
	}

	static int insert(String type, String phone, String msg, String text, int fileCnt, String file) throws Exception {
		return update("INSERT INTO SMS_SEND (MSG_TYPE, S_PHONE, S_CALLBACK, S_MSG, S_TEXT, FILE_CNT, FILE_PATH1) VALUES (?, ?, '0212345678', ?, ?, ?, ?)",
				type, phone, msg, text, fileCnt, file);
	}

	/** A column of the row, wherever it is now: the send table or the log table. */
	static String column(String name, int idx) {
		// UNION ALL finds the row whether or not DBMover has moved it yet, and gives null if it is
		// in neither table. The name is concatenated into the SQL, so it must be a plain column
		// name.
		return value("SELECT " + name + " FROM SMS_SEND WHERE IDX = ? UNION ALL SELECT " + name + " FROM SMS_LOG WHERE IDX = ?", idx, idx);
	}

	static void delivered(String line) throws InterruptedException {
		waitFor(line, () -> stubSaid(line));
	}

	@Test
	@Order(1)
	void startUpCreatesTablesAndIndexesThenSkipsThem() throws Exception {
		Path log = Path.of(IniData.m_COMMONLOGFILE + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + "_sys.log");
		DBManager db = new DBManager();
		db.DBInit();
		// The second pass finds both tables already present and must log a skip instead of
		// failing.
		for (int pass = 0; pass < 2; pass++) {
			db.CreateAutoTB(IniData.m_SMS_TABLE_SEND, 0);
			db.CreateAutoTB(IniData.m_SMS_TABLE_LOG, 1);
		}
		db.DBClose();
		// value returns only the first row, so this checks that the send table's first IX index is
		// the status index.
		assertEquals("IX_SMS_SEND_STATUS", value("SELECT INDEX_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'SMS_SEND' AND INDEX_NAME LIKE 'IX%'"));
		assertEquals("2", value("SELECT COUNT(DISTINCT INDEX_NAME) FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'SMS_LOG' AND INDEX_NAME LIKE 'IX%'"));
		String text = Files.readString(log, StandardCharsets.UTF_8);
		assertTrue(text.contains("테이블이 존재하여 생성을 스킵 합니다. [SMS_SEND]"));
		assertTrue(text.contains("테이블이 존재하여 생성을 스킵 합니다. [SMS_LOG]"));
	}

	@Test
	@Order(2)
	void wrongPasswordIsAnswered77AndTheSendLineStops() throws Exception {
		// The real password is put back right after the join, before any assertion can fail, so
		// later tests bind correctly.
		String password = IniData.m_CONNECT_PASSWORD;
		IniData.m_CONNECT_PASSWORD = "wrong";
		SendProcess line = new SendProcess();
		line.setDaemon(true);
		line.start();
		// The gateway answers 77 to a wrong password, and the send thread is expected to end
		// within the 30 seconds.
		line.join(30000);
		IniData.m_CONNECT_PASSWORD = password;
		assertFalse(line.isAlive(), "the send line gave up");
		assertTrue(stubSaid("BIND line=S user=smsuser result=77"));
	}

	@Test
	@Order(3)
	void sendsSmsWithKoreanText() throws Exception {
		running();
		int idx = insert("0", "01012345678", "안녕하세요 문자 시험", null, 0, null);
		// The gateway prints the message's sn, which equals the row's IDX, so this line can only
		// match this row.
		delivered("DELIVER SMS sn=" + idx + " to=01012345678 callback=0212345678 text=안녕하세요 문자 시험");
		waitFor("submit time", () -> column("S_SENDDT", idx) != null);
	}

	@Test
	@Order(4)
	void sendsLmsWithSubjectAndBody() throws Exception {
		running();
		int idx = insert("1", "01022223333", "장문 제목", "장문 본문\n둘째 줄", 0, null);
		// The newline appears as the two characters \n because the gateway escapes line breaks
		// when it prints.
		delivered("DELIVER LMS sn=" + idx + " to=01022223333 callback=0212345678 subject=장문 제목 text=장문 본문\\n둘째 줄");
		waitFor("submit time", () -> column("S_SENDDT", idx) != null);
	}

	@Test
	@Order(5)
	void sendsMmsAfterUploadingItsFile() throws Exception {
		running();
		Path picture = Files.write(Path.of("target/picture.jpg"), new byte[] { (byte) 0xff, (byte) 0xd8, 0, 1, 2, 3, (byte) 0xd9 });
		int idx = insert("1", "01044445555", "사진", "사진 본문", 1, picture.toString());
		delivered("DELIVER MMS sn=" + idx + " to=01044445555 callback=0212345678 subject=사진 text=사진 본문");
		// The upload line must come before the MMS delivery line, showing the file was sent before
		// the message.
		assertTrue(stubOutput.indexOf("UPLOAD user=smsuser msg=" + idx + " files=[picture.jpg] dir=target/stub-uploads/smsuser/" + idx)
				< stubOutput.indexOf("DELIVER MMS sn=" + idx + " to=01044445555 callback=0212345678 subject=사진 text=사진 본문"));
		assertArrayEquals(Files.readAllBytes(picture), Files.readAllBytes(Path.of("target/stub-uploads/smsuser/" + idx + "/picture.jpg")));
		// The gateway reports result 0 for an MMS only if files arrived under this message id.
		waitFor("the report", () -> "0".equals(column("RSTATE", idx)));
	}

	@Test
	@Order(6)
	void storesTheDeliveryReport() throws Exception {
		running();
		// Truncated to whole seconds because REPORTDT holds seconds only; for example, 12,345,678
		// ms becomes 12,345,000, so a report in the same second still counts.
		long before = System.currentTimeMillis() / 1000 * 1000;
		// Ten digits is a valid destination, and the final 7 selects the carrier code checked
		// below.
		int idx = insert("0", "0101234567", "report", null, 0, null);
		waitFor("the report", () -> column("REPORTDT", idx) != null);
		assertEquals("0", column("RSTATE", idx));
		assertEquals("LGT", column("TELECOM", idx));
		long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(column("REPORTDT", idx)).getTime();
		assertTrue(at >= before && at <= System.currentTimeMillis(), "delivery time " + column("REPORTDT", idx));
		// "12ab" fails the 10-or-11-digit check, giving result 1, and its last character is not a
		// digit, which gives ETC.
		int bad = insert("0", "12ab", "bad number", null, 0, null);
		waitFor("the report", () -> "1".equals(column("RSTATE", bad)));
		assertEquals("ETC", column("TELECOM", bad));
	}

	@Test
	@Order(7)
	void movesReportedRowsIntoTheLogTable() throws Exception {
		running();
		int idx = insert("0", "01066667777", "move me", null, 0, null);
		// The test waits until DBMover has moved the reported row into SMS_LOG, then checks that
		// it left SMS_SEND with its status and text intact.
		waitFor("the move", () -> value("SELECT IDX FROM SMS_LOG WHERE IDX = ?", idx) != null);
		assertNull(value("SELECT IDX FROM SMS_SEND WHERE IDX = ?", idx));
		assertEquals("2", value("SELECT S_STATUS FROM SMS_LOG WHERE IDX = ?", idx));
		assertEquals("move me", value("SELECT S_MSG FROM SMS_LOG WHERE IDX = ?", idx));
	}

	@Test
	@Order(8)
	void textsOverTheirFieldsAreCutToFitAndSent() throws Exception {
		running();
		// Each of these syllables takes two bytes in the Korean encoding, so 80 of them fill the
		// gateway's 160-byte text field and the 81st must be cut.
		int sms = insert("0", "01011112222", "가".repeat(81), null, 0, null);
		delivered("DELIVER SMS sn=" + sms + " to=01011112222 callback=0212345678 text=" + "가".repeat(80));
		// The subject is cut to 80 syllables to fill the 160-byte field, and the body to 1000
		// syllables to fill the 2000-byte field.
		int lms = insert("1", "01011113333", "제".repeat(81), "본".repeat(1001), 0, null);
		delivered("DELIVER LMS sn=" + lms + " to=01011113333 callback=0212345678 subject=" + "제".repeat(80) + " text=" + "본".repeat(1000));
	}

	@Test
	@Order(9)
	void mmsWhoseUploadIsRefusedIsSkippedAndNotSent() throws Exception {
		running();
		Path picture = Files.write(Path.of("target/refused.jpg"), new byte[] { 1, 2, 3 });
		// The gateway serves no page at this name, so the upload is refused; the row is expected
		// to reach S_STATUS 9 and never be delivered.
		IniData.m_FILEUPLOAD_FILENAME = "no-such-page";
		int idx = insert("1", "01077778888", "거절", "x", 1, picture.toString());
		waitFor("the row skipped", () -> "9".equals(column("S_STATUS", idx)));
		IniData.m_FILEUPLOAD_FILENAME = "fileupload";
		// The trailing space keeps, for example, idx 12 from matching "sn=123".
		assertFalse(stubSaid("sn=" + idx + " "));
	}

	@Test
	@Order(10)
	void aPacketInPiecesIsReadWholeOnBothLinesAndAClosedLineIsAnError() throws Exception {
		// This 16-byte packet has a header with type 4 and length 8, followed by two ints, the
		// same shape as the gateway's submit answer.
		byte[] packet = ByteBuffer.allocate(16).putInt(4).putInt(8).putInt(0).putInt(1234).array();
		try (ServerSocket server = new ServerSocket(0)) {
			SendProcess send = new SendProcess();
			send.connect("localhost", server.getLocalPort());
			// The bytes arrive in two parts, 4 and then 12, so receiveMessage must keep reading
			// until it has all 16.
			inPieces(server.accept(), packet);
			assertArrayEquals(packet, send.receiveMessage(16));
			// Once the peer has closed, the next read reaches end of stream and must throw
			// EOFException rather than return a short array.
			assertThrows(EOFException.class, () -> send.receiveMessage(16));
			ReportProcess report = new ReportProcess();
			report.connect("localhost", server.getLocalPort());
			inPieces(server.accept(), packet);
			assertArrayEquals(packet, report.receiveMessage(16));
			assertThrows(EOFException.class, () -> report.receiveMessage(16));
		}
	}

	/** Writes the first 4 bytes, then the rest a moment later, then closes the line. */
	static void inPieces(Socket line, byte[] packet) {
		new Thread(() -> {
			try (line) {
				line.getOutputStream().write(packet, 0, 4);
				// The pause makes the reader see the first 4 bytes on their own.
				Thread.sleep(300);
				line.getOutputStream().write(packet, 4, packet.length - 4);
			} catch (Exception e) {
				// the test's assertions tell
			}
		}).start();
	}

	@Test
	@Order(11)
	void mmsWithAMissingFileIsMarkedAndNotSent() throws Exception {
		running();
		// The file path does not exist, so the row should be marked 1 with neither an upload
		// (msg=) nor a delivery (sn=).
		int idx = insert("1", "01055556666", "no file", "x", 1, "target/no-such-file.jpg");
		waitFor("the row marked", () -> "1".equals(column("S_STATUS", idx)));
		assertFalse(stubSaid("sn=" + idx + " "));
		assertFalse(stubSaid("msg=" + idx + " "));
	}

	@Test
	@Order(12)
	void threadsEndOnceTheRunFlagDropsAndAReportThatComesThenGetsNoAck() throws Exception {
		running();
		try (ServerSocket gateway = new ServerSocket(0)) {
			// The new ReportProcess connects to this socket, so the test plays the gateway's part.
			IniData.m_REPORT_PORT = String.valueOf(gateway.getLocalPort());
			ReportProcess line = new ReportProcess();
			line.setDaemon(true);
			line.start();
			Socket s = gateway.accept();
			s.getInputStream().readNBytes(80);
			// This is the 28-byte bind answer: type 1, length 20 and all zeros after that, so the
			// result is 0, which means accepted.
			s.getOutputStream().write(ByteBuffer.allocate(28).putInt(1).putInt(20).array());
			Thread.sleep(1000);
			IniData.m_Thread_Run = "0";
			// This 104-byte report (type 5, length 96, fields zero) comes after the flag drops;
			// ReportProcess must close the line without sending an ACK, so the read returns -1.
			s.getOutputStream().write(ByteBuffer.allocate(104).putInt(5).putInt(96).array());
			assertEquals(-1, s.getInputStream().read(), "the line closed with no ACK");
			line.join(5000);
			assertFalse(line.isAlive());
		}
		// The report line blocks in its read; the gateway closing the line wakes it.
		stub.destroy();
		// Each remaining thread is given 40 seconds to notice that m_Thread_Run is "0" and end.
		for (Thread t : new Thread[] { send, report, reportManager, mover }) {
			t.join(40000);
			assertFalse(t.isAlive(), t.getClass().getSimpleName() + " ended");
		}
	}
}
