/*
 * Shared static helpers for the tests. config loads ./cfg through ReadIniFile and the SQL through
 * ReadSQLData, then points IniData at the test database. startStub runs stubs/SmsGateway.java in a
 * child JVM on free ports and collects every line it prints into stubOutput. Tests learn what the
 * gateway did by searching that list with stubSaid and waitFor. update and value each run one
 * statement on a fresh connection; connect reads the user and password from IniData, so config
 * must run first.
 */
package com.renbero.sms.messenger;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The sample cfg pointed at the test database (made by .ci/run), the stand-in gateway from stubs/
 * on free ports, and small JDBC helpers.
 */
class Harness {
	static final String DB_URL = "jdbc:mariadb://localhost:3306/smsdb_test";
	/**
	 * A copy-on-write list lets the reader thread append lines while test threads stream over it
	 * without locking.
	 */
	static final List<String> stubOutput = new CopyOnWriteArrayList<>();
	static Process stub;

	/** Reads ./cfg as Messenger does, then the test database, a short interval and logs under target/. */
	static void config(String... dropTables) throws Exception {
		new ReadIniFile().ReadFile();
		IniData.m_DB_URL = DB_URL;
		IniData.m_SELECT_INTERVAL = "1";
		IniData.m_COMMONLOGFILE = IniData.m_SEND_LOGFILE = IniData.m_REPORT_LOGFILE = "target/test-logs/";
		// The messenger's threads keep looping while this is "1"; tests end them by setting it to
		// "0".
		IniData.m_Thread_Run = "1";
		new File("target/test-logs").mkdirs();
		// The SQL is loaded after ReadFile because which SQL file is read depends on
		// IniData.m_DB_NAME.
		new ReadSQLData().LoadSMSXMLFile();
		// Each named table is dropped so the test can create it afresh; IF EXISTS makes a missing
		// table no error.
		for (String table : dropTables) update("DROP TABLE IF EXISTS " + table);
	}

	static void startStub() throws Exception {
		// Each port goes to the child as a -D override, which the gateway applies over the cfg
		// file's value for that key.
		IniData.m_SEND_PORT = freePort();
		IniData.m_REPORT_PORT = freePort();
		IniData.m_FILEUPLOAD_PORT = freePort();
		// The JDK's own java runs the source file directly; merging stderr into stdout puts the
		// gateway's errors into stubOutput too.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-DSEND.PORT=" + IniData.m_SEND_PORT, "-DREPORT.PORT=" + IniData.m_REPORT_PORT,
				"-DFILEUPLOAD.PORT=" + IniData.m_FILEUPLOAD_PORT, "-DUPLOAD.DIR=target/stub-uploads",
				"stubs/SmsGateway.java", "cfg/sms_client.cfg").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null;) stubOutput.add(line);
			} catch (Exception e) {
				// the stand-in ended
			}
		});
		// As a daemon, the reader cannot keep the test JVM alive after the tests end.
		reader.setDaemon(true);
		reader.start();
		// The gateway prints its ready line only after both listeners and the HTTP server are up.
		waitFor("the stand-in to start", () -> stubSaid("SmsGateway ready"));
	}

	static boolean stubSaid(String text) {
		return stubOutput.stream().anyMatch(line -> line.contains(text));
	}

	static String freePort() throws Exception {
		// Port 0 makes the OS pick an unused port, and closing the socket frees it for the caller;
		// another process could still take it before use.
		try (ServerSocket s = new ServerSocket(0)) {
			return String.valueOf(s.getLocalPort());
		}
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 200 ms for up to 40 seconds; on timeout, the failure message carries all of
		// the gateway's output.
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (condition.getAsBoolean()) return;
		}
		fail("timed out waiting for " + what + "; stand-in said " + stubOutput);
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection(DB_URL, IniData.m_DB_USER, IniData.m_DB_PASSWORD);
	}

	/** Runs a statement and returns the generated key, or the update count. */
	static int update(String sql, Object... args) throws Exception {
		// RETURN_GENERATED_KEYS lets an INSERT return the new row's IDX.
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < args.length; i++) p.setObject(i + 1, args[i]);
			int n = p.executeUpdate();
			ResultSet keys = p.getGeneratedKeys();
			// A statement with no generated key, such as DROP TABLE, returns its update count
			// instead.
			return keys.next() ? keys.getInt(1) : n;
		}
	}

	/** The first column of the first row, or null when there is no row. */
	static String value(String sql, Object... args) {
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) p.setObject(i + 1, args[i]);
			ResultSet rs = p.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			// The exception is wrapped as unchecked so that value can be called inside the
			// BooleanSupplier lambdas passed to waitFor.
			throw new IllegalStateException(e);
		}
	}
}
