/*
 * STAND-IN FOR AN AGENT. Real agents are outside programs that cannot be had here; this plain
 * program speaks their side of the framed protocol against a started server so the agent-port
 * jobs can be run by hand:
 *
 *   java -cp 'target/lib/*' stubs/agent/AgentStub.java [host=127.0.0.1] [port=9988] [agent=AGENT01]
 *        [ip=127.0.0.1] [os=Linux] [heartbeat=30] [rmi=rmi://127.0.0.1:9998/AvmonServer] [dir=agent-files]
 *
 * On connect it sends a handshake, then a heartbeat every `heartbeat` seconds (0: none). Each line
 * read from standard input is sent as one package: "<headerType> <body>", for example
 *   4 4|1.0|AGENT|1001001001|10.0.0.5|23.5|cpu0|20141124103000|grp1|amp_os_01
 * Several messages may be joined by $#& in one body. "<headerType>*<pages> <body>" splits the body
 * into that many pages (packageNo 1, 2, ... and 0 for the last, the order the server joins them in);
 * "ping" sends a keep-alive.
 * Every package the server sends is printed. Schedules (7, 11) are answered with a result (5),
 * commands (8) with a command result (10), and an ampinstall (6) by fetching the file bytes over RMI
 * sendInstallFileContent(operId), writing them to dir/<agentId of the package>/<fileName> and
 * answering with a result. Like a gateway, it answers for whichever agent a package names.
 */
import com.hp.avmonserver.api.IRemoteService;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.rmi.Naming;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentStub {
	private static final Charset GBK = Charset.forName("GBK");
	private final Map<String, String> opt = new HashMap<String, String>();
	private DataOutputStream out;

	public static void main(String[] args) throws Exception {
		new AgentStub().run(args);
	}

	private String opt(String name, String def) {
		return opt.containsKey(name) ? opt.get(name) : def;
	}

	private synchronized void send(char header, int type, int packageId, int packageNo, byte[] body) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(45 + body.length);
		b.put((byte) header).putShort((short) type).putInt(body.length).putInt(packageId).putShort((short) packageNo);
		byte[] id = new byte[32];
		byte[] agent = opt("agent", "AGENT01").getBytes(GBK);
		System.arraycopy(agent, 0, id, 0, agent.length);
		b.put(id).put(body);
		out.write(b.array());
		out.flush();
	}

	/** Sends a body as `pages` packages of one packageId numbered 1, 2, ..., the last with packageNo 0. */
	private void sendBody(int type, int pages, String body) throws Exception {
		byte[] all = body.getBytes(GBK);
		int size = (all.length + pages - 1) / pages;
		int packageId = (int) (System.currentTimeMillis() / 1000);
		for (int i = 0; i < pages; i++) {
			int from = Math.min(i * size, all.length), to = i == pages - 1 ? all.length : Math.min(from + size, all.length);
			byte[] part = new byte[to - from];
			System.arraycopy(all, from, part, 0, part.length);
			send('A', type, packageId, i == pages - 1 ? 0 : i + 1, part);
		}
		System.out.println("sent: " + type + " " + body);
	}

	private void run(String[] args) throws Exception {
		for (String a : args) {
			int eq = a.indexOf('=');
			opt.put(a.substring(0, eq), a.substring(eq + 1));
		}
		Socket socket = new Socket(opt("host", "127.0.0.1"), Integer.parseInt(opt("port", "9988")));
		out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		final String ip = opt("ip", "127.0.0.1");
		sendBody(1, 1, "1.0|" + opt("os", "Linux") + "|1.0|" + opt("agent", "AGENT01") + "-host|2.1.0|" + ip + "|" + ip);
		final int heartbeat = Integer.parseInt(opt("heartbeat", "30"));
		if (heartbeat > 0) {
			Thread t = new Thread(() -> {
				try {
					while (true) {
						sendBody(3, 1, "1.0|" + opt("agent", "AGENT01") + "|"
								+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "|1|" + ip + "|" + ip);
						Thread.sleep(heartbeat * 1000L);
					}
				} catch (Exception e) {
					System.out.println("heartbeat stopped: " + e);
				}
			});
			t.setDaemon(true);
			t.start();
		}
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					byte header = in.readByte();
					short type = in.readShort();
					int length = in.readInt();
					in.readInt();
					in.readShort();
					byte[] id = new byte[32];
					in.readFully(id);
					String agentId = new String(id, GBK).trim();
					byte[] body = new byte[length];
					in.readFully(body);
					String text = new String(body, GBK);
					System.out.println("received: " + (char) header + " " + type + " " + agentId + " " + text);
					if (header == 'A') {
						answer(agentId, text.split("\\|", -1));
					}
				}
			} catch (Exception e) {
				System.out.println("connection closed: " + e);
				System.exit(0);
			}
		});
		reader.setDaemon(true);
		reader.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			line = line.trim();
			if (line.equals("ping")) {
				send('H', 0, 0, 0, new byte[0]);
			} else if (line.length() > 0) {
				String head = line.substring(0, line.indexOf(' '));
				String[] tp = head.split("\\*");
				sendBody(Integer.parseInt(tp[0]), tp.length > 1 ? Integer.parseInt(tp[1]) : 1, line.substring(head.length() + 1));
			}
		}
		Thread.sleep(Long.parseLong(opt("linger", "2")) * 1000L);
		socket.close();
	}

	private void answer(String agentId, String[] f) throws Exception {
		String type = f[0];
		if (type.equals("7") || type.equals("11")) {
			// type|version|source|operId|policyId|status|interval|nodeKey|instance|kpiCode|ampId
			sendBody(5, 1, "5|1.0|AGENT|" + f[3] + "|SUCCESS|" + f[5] + " " + f[9] + " " + f[6] + "|" + f[10]);
		} else if (type.equals("8")) {
			// type|version|source|cmdId|cmdCode|nodeKey|timeout|transType|ampId
			sendBody(10, 1, "10|1.0|AGENT|" + f[3] + "|" + f[4] + "|" + f[5] + "|SUCCESS|" + f[4] + " done|" + f[8]);
		} else if (type.equals("6")) {
			// type|version|source|operId|operType|fileName|fileSize|targetName
			IRemoteService server = (IRemoteService) Naming.lookup(opt("rmi", "rmi://127.0.0.1:9998/AvmonServer"));
			List<byte[]> parts = server.sendInstallFileContent(f[3]);
			File dir = new File(opt("dir", "agent-files"), agentId);
			dir.mkdirs();
			long n = 0;
			FileOutputStream fos = new FileOutputStream(new File(dir, new File(f[5]).getName()));
			for (byte[] p : parts) {
				fos.write(p);
				n += p.length;
			}
			fos.close();
			String result = n == Long.parseLong(f[6]) ? "SUCCESS" : "FAILED";
			sendBody(5, 1, "5|1.0|AGENT|" + f[3] + "|" + result + "|" + f[4] + " " + f[5] + " " + n + " bytes|" + f[7]);
		}
	}
}
