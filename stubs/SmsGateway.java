/*
 * STAND-IN for the operator's SMS gateway and its MMS file-upload server, which cannot be had
 * here. It speaks the packets that SendProcess and ReportProcess write and read, "delivers" each
 * message by printing it on standard output, and sends a delivery report of its own making back
 * on the report line. It is not the operator's server and holds none of its code.
 *
 * Start from the project root (JDK only):   java stubs/SmsGateway.java cfg/sms_client.cfg
 * It reads SEND.PORT, REPORT.PORT, FILEUPLOAD.PORT, FILEUPLOAD.FILENAME, CONNECT.USER and
 * CONNECT.PASSWORD from that file; -DKEY=value before the file name overrides a key. Uploaded
 * files are kept in UPLOAD.DIR (default ./stub-uploads)/<user>/<message id>/.
 *
 * Report RESULT: 0 delivered, 1 destination is not 10 or 11 digits, 2 MMS whose files were not
 * uploaded. TELECOM by the destination's last digit: 0-3 SKT, 4-6 KTF, 7-9 LGT, else ETC.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsGateway {

	static final Properties cfg = new Properties();
	/** MS949 reads both the euc-kr and the MS949 text that the messenger writes. */
	static final Charset KS = Charset.forName("MS949");
	static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
	/** Reports waiting for the report line of each user. */
	static final Map<String, LinkedBlockingDeque<byte[]>> reports = new ConcurrentHashMap<>();
	/** "user/message id" of every MMS whose files all arrived. */
	static final Set<String> uploaded = ConcurrentHashMap.newKeySet();
	static final AtomicInteger moid = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		try (InputStream in = new FileInputStream(args[0])) {
			cfg.load(in);
		}
		for (String key : cfg.stringPropertyNames()) {
			cfg.setProperty(key, System.getProperty(key, cfg.getProperty(key)).trim());
		}
		listen(Integer.parseInt(cfg.getProperty("SEND.PORT")));
		listen(Integer.parseInt(cfg.getProperty("REPORT.PORT")));

		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(cfg.getProperty("FILEUPLOAD.PORT"))), 0);
		http.createContext("/smsprj/" + cfg.getProperty("FILEUPLOAD.FILENAME"), SmsGateway::upload);
		http.start();
		out.println("SmsGateway ready: send " + cfg.getProperty("SEND.PORT") + ", report " + cfg.getProperty("REPORT.PORT")
				+ ", upload " + cfg.getProperty("FILEUPLOAD.PORT") + ", user " + cfg.getProperty("CONNECT.USER"));
	}

	static void listen(int port) throws IOException {
		ServerSocket server = new ServerSocket(port);
		new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					out.println("accept failed: " + e);
				}
			}
		}).start();
	}

	/** Bind, then the send line or the report line as the bind packet's LINE_TYPE says. */
	static void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream os = s.getOutputStream();
			byte[] bind = read(in);
			String user = text(bind, 8, 16), line = text(bind, 44, 4);
			boolean ok = ByteBuffer.wrap(bind).getInt() == 0 && user.equals(cfg.getProperty("CONNECT.USER"))
					&& text(bind, 24, 16).equals(cfg.getProperty("CONNECT.PASSWORD"));
			ByteBuffer answer = ByteBuffer.allocate(28).putInt(1).putInt(20).putInt(ok ? 0 : 77);
			answer.put("STUB 1.0".getBytes(StandardCharsets.US_ASCII));
			write(os, answer.array());
			out.println("BIND line=" + line + " user=" + user + " result=" + (ok ? 0 : 77));
			if (!ok) return;
			if (line.equals("R")) reportLine(user, in, os);
			else sendLine(user, in, os);
		} catch (IOException | InterruptedException e) {
			out.println("CLOSED " + e);
		}
	}

	static void sendLine(String user, DataInputStream in, OutputStream os) throws IOException {
		while (true) {
			byte[] p = read(in);
			ByteBuffer b = ByteBuffer.wrap(p);
			int type = b.getInt(0);
			if (type == 100) {
				write(os, ByteBuffer.allocate(12).putInt(101).putInt(4).putInt(b.getInt(8)).array());
				continue;
			}
			if (type != 2 && type != 3 && type != 7) throw new IOException("unknown packet type " + type);
			String kind = type == 2 ? "SMS" : type == 3 ? "LMS" : "MMS";
			String dst = text(p, 44, 32), callback = text(p, 76, 32);
			int sn = b.getInt(p.length - 4);
			String body = type == 2 ? "text=" + text(p, 108, 160)
					: "subject=" + text(p, 108, 160) + " text=" + text(p, 268, 2000);
			out.println("DELIVER " + kind + " sn=" + sn + " to=" + dst + " callback=" + callback + " " + body.replace("\r", "").replace("\n", "\\n"));
			write(os, ByteBuffer.allocate(16).putInt(4).putInt(8).putInt(b.getInt(8)).putInt(sn).array());

			int result = !dst.matches("\\d{10,11}") ? 1 : type == 7 && !uploaded.contains(user + "/" + sn) ? 2 : 0;
			String remark = result == 0 ? "DELIVERED" : result == 1 ? "INVALID DESTINATION" : "MMS FILES MISSING";
			char last = dst.isEmpty() ? 'x' : dst.charAt(dst.length() - 1);
			String telecom = last >= '0' && last <= '3' ? "SKT" : last >= '4' && last <= '6' ? "KTF" : last >= '7' && last <= '9' ? "LGT" : "ETC";
			ByteBuffer r = ByteBuffer.allocate(104).putInt(5).putInt(96).putInt(result);
			r.put(pad(remark, 32)).put(pad(String.valueOf(moid.incrementAndGet()), 32)).putInt(sn);
			r.put(pad(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), 16)).put(pad(telecom, 8));
			reports.computeIfAbsent(user, k -> new LinkedBlockingDeque<>()).add(r.array());
		}
	}

	/** One report at a time, each waiting for its ACK; line checks are answered meanwhile. */
	static void reportLine(String user, DataInputStream in, OutputStream os) throws InterruptedException {
		LinkedBlockingDeque<byte[]> queue = reports.computeIfAbsent(user, k -> new LinkedBlockingDeque<>());
		LinkedBlockingQueue<Integer> acks = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					byte[] p = read(in);
					ByteBuffer b = ByteBuffer.wrap(p);
					if (b.getInt(0) == 100) write(os, ByteBuffer.allocate(12).putInt(101).putInt(4).putInt(b.getInt(8)).array());
					else if (b.getInt(0) == 6) acks.add(b.getInt(8));
					else break;
				}
			} catch (IOException e) {
				// the line is closed
			}
			acks.add(-1);
		});
		reader.start();
		while (reader.isAlive()) {
			byte[] report = queue.poll(200, TimeUnit.MILLISECONDS);
			if (report == null) continue;
			Integer ack = -1;
			try {
				write(os, report);
				ack = acks.poll(30, TimeUnit.SECONDS);
			} catch (IOException e) {
				// not sent: kept for the next bind
			}
			int sn = ByteBuffer.wrap(report).getInt(76);
			out.println("REPORT sn=" + sn + " result=" + ByteBuffer.wrap(report).getInt(8) + " ack=" + ack);
			if (ack == null || ack != 0) {
				queue.addFirst(report);
				return;
			}
		}
	}

	/** POST /smsprj/FILEUPLOAD.FILENAME, multipart: wMsgID, wFileCnt, UserID and bin1..bin5. */
	static void upload(HttpExchange ex) throws IOException {
		int status = 400;
		String answer = "bad request";
		try (ex) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
			if (ex.getRequestMethod().equals("POST") && m.find()) {
				// ISO-8859-1 keeps every byte as one char, so file contents come back unchanged.
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				Map<String, String> fields = new HashMap<>();
				Map<String, String> files = new HashMap<>();
				for (String part : body.split("--" + Pattern.quote(m.group(1)))) {
					int head = part.indexOf("\r\n\r\n");
					Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
					if (head < 0 || !name.find() || name.start() > head) continue;
					String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
					if (name.group(3) != null) files.put(new File(name.group(3)).getName(), content);
					else fields.put(name.group(1), content);
				}
				String user = fields.get("UserID"), msgId = fields.get("wMsgID");
				if (user != null && msgId != null && String.valueOf(files.size()).equals(fields.get("wFileCnt"))) {
					File dir = new File(new File(System.getProperty("UPLOAD.DIR", "stub-uploads"), new File(user).getName()), new File(msgId).getName());
					dir.mkdirs();
					for (Map.Entry<String, String> f : files.entrySet()) {
						Files.write(new File(dir, f.getKey()).toPath(), f.getValue().getBytes(StandardCharsets.ISO_8859_1));
					}
					uploaded.add(user + "/" + msgId);
					status = 200;
					answer = "OK " + files.size();
					out.println("UPLOAD user=" + user + " msg=" + msgId + " files=" + files.keySet() + " dir=" + dir);
				}
			}
			byte[] b = answer.getBytes(StandardCharsets.US_ASCII);
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
		}
	}

	/** One packet: the 8-byte header, then MSGLEN bytes. */
	static byte[] read(DataInputStream in) throws IOException {
		int type = in.readInt(), len = in.readInt();
		if (len < 0 || len > 4096) throw new IOException("bad packet length " + len);
		byte[] p = new byte[8 + len];
		ByteBuffer.wrap(p).putInt(type).putInt(len);
		in.readFully(p, 8, len);
		return p;
	}

	static void write(OutputStream os, byte[] packet) throws IOException {
		synchronized (os) {
			os.write(packet);
			os.flush();
		}
	}

	/** A NUL-padded text field up to its first NUL. */
	static String text(byte[] p, int off, int len) {
		int end = off;
		while (end < off + len && p[end] != 0) end++;
		return new String(p, off, end - off, KS);
	}

	static byte[] pad(String s, int len) {
		byte[] b = new byte[len];
		byte[] src = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(src, 0, b, 0, Math.min(len, src.length));
		return b;
	}
}
