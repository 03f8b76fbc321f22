/*
 * Stand-in for the push server that the push SDK's RequestUtil talks to (p1/p2/p3.push.example,
 * port = server index 7801-7803; the names reach 127.0.0.1 through stubs/hosts). It speaks
 * RequestUtil's framing, one exchange per connection, and answers from the data files in
 * <stub.root>/push: config.json (the config sent at registration, which also assigns an app id),
 * push_ads.json (the notification ads, served one after another to each app id; when all were
 * served it answers code 3 with their ids as clear ids and starts over; an unregistered app gets
 * code 1; its app ads are also the list of related apps) and ad_list.json (the ad list). It
 * records every request and every report it gets.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServer {
	public static final int[] PORTS = { 7801, 7802, 7803 };
	// the command numbers of the SDK's CallRequest
	static final int REGISTER = 101, AD = 102, AD_LIST = 103, SHOWN = 104, INSTALLED = 105, REPORT = 106,
			SUB_LIST = 107;
	private static final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<Integer, Integer> served = new HashMap<Integer, Integer>();
	private static int nextAppId = 5001;

	public static synchronized void start() throws IOException {
		if (!sockets.isEmpty()) return;
		for (int port : PORTS) {
			final ServerSocket socket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
			sockets.add(socket);
			Thread t = new Thread(() -> accept(socket), "push-server-" + port);
			t.setDaemon(true);
			t.start();
		}
	}

	/** Every request as "<command> uid=<app id>", in order. */
	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** Every report: "shown ...", "installed ...", "report action=.. ad=.. ads=.. uid=..". */
	public static List<String> reports() {
		synchronized (reports) {
			return new ArrayList<String>(reports);
		}
	}

	private static void accept(ServerSocket socket) {
		while (true) {
			try {
				final Socket client = socket.accept();
				new Thread(() -> serve(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void serve(Socket client) {
		try (Socket c = client) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			in.readInt();				// packet length
			in.readByte();
			int command = in.readUnsignedShort();
			in.readInt();
			byte[] body = new byte[in.readUnsignedShort()];
			in.readFully(body);
			JSONObject answer = answer(command, new JSONObject(new String(body, StandardCharsets.UTF_8)));
			byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
			DataOutputStream o = new DataOutputStream(c.getOutputStream());
			o.writeInt(4 + 1 + 2 + 4 + 2 + 2 + out.length);
			o.writeByte(1);
			o.writeShort(command);
			o.writeInt(0);
			o.writeShort(answer.optInt("res_code"));
			o.writeShort(out.length);
			o.write(out);
			o.flush();
		} catch (Exception e) {
			System.out.println("[push server] bad request: " + e);
		}
	}

	private static JSONObject answer(int command, JSONObject req) throws Exception {
		int uid = req.optInt("uid");
		String[] names = { "register", "ad", "ad_list", "shown", "installed", "report", "sub_list" };
		String name = command >= REGISTER && command <= SUB_LIST ? names[command - REGISTER] : "cmd" + command;
		requests.add(name + " uid=" + uid);
		JSONObject answer = new JSONObject().put("res_code", 0);
		switch (command) {
		case REGISTER:
			answer = data("config.json").put("res_code", 0);
			synchronized (PushServer.class) {
				answer.put("uid", nextAppId++);
			}
			break;
		case AD:
			answer = nextAd(uid);
			break;
		case AD_LIST:
			answer = data("ad_list.json").put("res_code", 0);
			break;
		case SHOWN:
			reports.add("shown uid=" + uid + " pgs=" + req.optJSONArray("pgs"));
			break;
		case INSTALLED:
			reports.add("installed uid=" + uid + " pgs=" + req.optString("pgs"));
			break;
		case REPORT:
			reports.add("report action=" + req.optInt("action_id") + " ad=" + req.optInt("ad_id") + " ads="
					+ req.optInt("ads_id") + " uid=" + uid);
			break;
		case SUB_LIST:			// the app ads (type 1)
			JSONArray ads = data("push_ads.json").getJSONArray("ads"), apps = new JSONArray();
			for (int i = 0; i < ads.length(); i++) {
				if (ads.getJSONObject(i).optInt("ad_type", 1) == 1) apps.put(ads.getJSONObject(i));
			}
			answer.put("list", apps);
			break;
		default:
			answer.put("res_code", 2);
		}
		return answer;
	}

	private static synchronized JSONObject nextAd(int uid) throws Exception {
		if (uid <= 0) {
			return new JSONObject().put("res_code", 1);
		}
		JSONArray ads = data("push_ads.json").getJSONArray("ads");
		int n = served.containsKey(uid) ? served.get(uid) : 0;
		if (n < ads.length()) {
			served.put(uid, n + 1);
			return ads.getJSONObject(n).put("res_code", 0).put("server_time", System.currentTimeMillis());
		}
		served.remove(uid);
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < ads.length(); i++) {
			ids.append(i > 0 ? "," : "").append(ads.getJSONObject(i).getInt("app_id"));
		}
		return new JSONObject().put("res_code", 3).put("clear_ids", ids.toString());
	}

	private static JSONObject data(String name) throws Exception {
		File f = new File(new File(System.getProperty("stub.root", "stubs"), "push"), name);
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}
}
