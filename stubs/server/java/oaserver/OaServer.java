// Stand-in for the company OA server the app talks to (design §5): a small HTTP server on 127.0.0.1
// that serves the sample data in stubs/server/data.
package oaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sessions, check-ins, sent mail and finished flow items live only in this process's memory. They
 * are lost when it stops, and nothing is written back to the data files.
 */
public class OaServer {
	private static final String NO_SESSION = "ERROR_会话已失效请重新登录";
	private static final String NOT_YOURS = "ERROR_无权访问该邮箱";
	private static final String AGENTS = "/weboa/common/winfreeinfo.nsf/";
	private static final Pattern MAIL_DOC = Pattern.compile("/(.+)/(mobileinbox|mobilesent|inbox|websent)/([^/]+)");
	private static final Pattern CLAUSE = Pattern.compile("\\[(subject|body|from)\\]\\s+contains\\s+(.*)", Pattern.CASE_INSENSITIVE);
	// users: login|password|name|rights|dept|mail db|notices path|update cycle|mail server|show all
	// persons: dept|name|English name|cell|phone|mail; todo/done: owner|time|from|id|sender|title|to
	// mails: owner|folder|unread|id|time|from|to|subject|text; notices: path|id|time|title|text|image
	private final List<String[]> users, todo, done, mails, notices;
	private List<String[]> depts, persons, lookups;
	private final List<String> checkins = new ArrayList<>();
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final File dataDir;
	private final HttpServer server;
	private int nextMail = 1;

	private OaServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir.getCanonicalFile();
		users = read("users.txt");
		todo = read("todo.txt");
		done = read("done.txt");
		mails = read("mail.txt");
		notices = read("notices.txt");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public static OaServer start(int port, File dataDir) throws IOException {
		return new OaServer(port, dataDir);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Check-ins recorded so far, "login|time|gps|address" each. */
	public synchronized List<String> checkins() {
		return new ArrayList<>(checkins);
	}

	public static void main(String[] args) throws IOException {
		OaServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
				new File(args.length > 1 ? args[1] : "stubs/server/data"));
		System.out.println("OA 服务替身已启动，在登录页的地址栏输入 127.0.0.1:" + s.port());
		for (String[] u : s.users) {
			System.out.println("示例账号 " + u[0] + " 密码 " + u[1] + (u[3].contains("mail") ? "（有邮件权限）" : "（无邮件权限）"));
		}
	}

	private List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
		}
		return rows;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				dispatch(ex);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", "ERROR_服务器内部错误");
		} finally {
			ex.close();
		}
	}

	private void dispatch(HttpExchange ex) throws IOException {
		// The directory and the lookup views are read afresh, so edits of their files show at once.
		depts = new ArrayList<>();
		persons = new ArrayList<>();
		for (String[] d : read("directory.txt")) {
			if ("D".equals(d[0])) depts.add(new String[] {d[1]});
			else persons.add(Arrays.copyOfRange(d, 1, d.length));
		}
		lookups = read("logo.txt");
		String path = ex.getRequestURI().getPath(), p = path.toLowerCase(Locale.ROOT);
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		if (p.equals("/names.nsf") && q.containsKey("login")) {
			login(ex, q);
			return;
		}
		if (p.matches(".*\\.(png|jpe?g|gif)")) {
			File f = new File(dataDir, path).getCanonicalFile();
			if (f.isFile() && f.getPath().startsWith(dataDir.getPath() + File.separator)) {
				String type = p.endsWith(".png") ? "image/png" : p.endsWith(".gif") ? "image/gif" : "image/jpeg";
				send(ex, 200, type, Files.readAllBytes(f.toPath()));
			} else {
				notFound(ex);
			}
			return;
		}
		String r = route(p);
		if (r == null) {
			notFound(ex);
			return;
		}
		String[] u = session(ex);
		if (u == null) {
			text(ex, NO_SESSION + "\n");
			return;
		}
		switch (r) {
			case "gettodo" -> text(ex, "待办事项\n共" + rows(todo, u).size() + "条\n" + lines(rows(todo, u)));
			case "getdone" -> {
				List<String> all = rows(done, u);
				int from = Math.min(Math.max(num(q.get("start"), 1), 1) - 1, all.size());
				int to = Math.min(from + Math.max(num(q.get("count"), 20), 0), all.size());
				text(ex, "已办事项\n共" + all.size() + "条\n" + lines(all.subList(from, to)));
			}
			case "getmail" -> {
				List<String[]> in = mails(u, "Inbox");
				long unread = in.stream().filter(m -> "Y".equals(m[2])).count();
				text(ex, "收件箱\n共" + in.size() + "封\n" + (in.isEmpty() ? "" : "总数%" + in.size() + "%未读%" + unread + "\n" + mailRows(u, in)));
			}
			case "getuserinfo" -> {
				String[] l = new String[21];
				Arrays.fill(l, "");
				l[0] = u[2]; l[1] = u[0]; l[2] = u[5]; l[4] = u[4]; l[6] = u[3];
				l[8] = u[6]; l[13] = u[7]; l[14] = u[8]; l[20] = u[9];
				text(ex, String.join("\n", l) + "\n");
			}
			case "personxmlview/$first" -> {
				StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<viewentries>\n");
				for (String[] d : depts) {
					StringBuilder ps = new StringBuilder();
					for (String[] m : persons) {
						if (m[0].equals(d[0])) {
							ps.append("<P><N X=\"").append(esc(m[2])).append("\">").append(esc(m[1])).append("</N><A>").append(esc(m[3]))
									.append("</A><B>").append(esc(m[4])).append("</B><C>").append(esc(m[5])).append("</C></P>");
						}
					}
					if (ps.length() > 0) x.append("<DEPT name=\"").append(esc(d[0])).append("\">").append(ps).append("</DEPT>\n");
				}
				send(ex, 200, "text/xml; charset=UTF-8", x.append("</viewentries>\n").toString());
			}
			case "getdeptxml" -> {
				StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<viewentries>\n");
				for (String[] d : depts) x.append("<DEPT>").append(esc(d[0])).append("</DEPT>\n");
				send(ex, 200, "text/xml; charset=UTF-8", x.append("</viewentries>\n").toString());
			}
			case "lookup" -> {
				int c = num(q.get("column"), 0);
				for (String[] l : lookups) {
					if (l[0].equalsIgnoreCase(q.get("dbpath")) && l[1].equalsIgnoreCase(q.get("view"))
							&& l[2].equalsIgnoreCase(q.get("key")) && c >= 1 && c + 1 < l.length) {
						text(ex, l[c + 1]);
						return;
					}
				}
				notFound(ex);
			}
			case "signin" -> {
				String gps = q.get("gps");
				if (gps == null || gps.isBlank()) {
					text(ex, "FAIL\n");
				} else {
					checkins.add(u[0] + "|" + now() + "|" + gps + "|" + q.getOrDefault("address", ""));
					text(ex, "SUCCESS\n");
				}
			}
			case "searchmailmobile" -> {
				if (!mine(ex, u, p, "/searchmailmobile")) return;
				String[] clauses = q.getOrDefault("query", "").split(" OR ");
				List<String[]> found = new ArrayList<>();
				for (String[] m : mails(u, "($websent)".equalsIgnoreCase(q.get("folder")) ? "WebSent" : "Inbox")) {
					if (matches(m, clauses)) found.add(m);
				}
				text(ex, mailRows(u, found));
			}
			case "flow" -> flow(ex, u, path.substring("/weboa/flow.nsf/0/".length()));
			case "maildoc" -> {
				Matcher m = MAIL_DOC.matcher(p);
				m.matches();
				if (!mine(ex, u, "/" + m.group(1), "")) return;
				String folder = m.group(2).endsWith("inbox") ? "Inbox" : "WebSent";
				for (String[] mail : mails(u, folder)) {
					if (mail[3].equalsIgnoreCase(m.group(3))) {
						mail[2] = "N";
						page(ex, mail[7], "<p>发件人：" + esc(mail[5]) + "<br>收件人：" + esc(mail[6]) + "<br>时间：" + mail[4] + "</p><p>" + esc(mail[8]) + "</p>");
						return;
					}
				}
				notFound(ex);
			}
			case "webapp" -> {
				String at = p.substring(1, p.length() - "/infoissue.nsf/webapp".length());
				StringBuilder b = new StringBuilder("<ul>");
				for (String[] n : notices) {
					if (!n[0].equalsIgnoreCase(at)) continue;
					b.append("<li><a href=\"/").append(n[0]).append("/infoissue.nsf/0/").append(n[1]).append("?OpenDocument\">")
							.append(esc(n[3])).append("</a> ").append(n[2]);
					if (!n[5].isEmpty()) b.append(" <a href=\"").append(n[5]).append("\">附图</a>");
					b.append("</li>");
				}
				page(ex, "公告通知", b.length() > 4 ? b + "</ul>" : "<p>暂无公告</p>");
			}
			case "notice" -> {
				String at = p.substring(1, p.indexOf("/infoissue.nsf/0/")), id = p.substring(p.lastIndexOf('/') + 1);
				for (String[] n : notices) {
					if (n[0].equalsIgnoreCase(at) && n[1].equalsIgnoreCase(id)) {
						page(ex, n[3], "<p>" + n[2] + "</p><p>" + esc(n[4]) + "</p>" + (n[5].isEmpty() ? "" : "<p><a href=\"" + n[5] + "\">附图</a></p>"));
						return;
					}
				}
				notFound(ex);
			}
			case "menu" -> {
				StringBuilder b = new StringBuilder("<p>" + esc(u[2]) + "（" + esc(u[4]) + "）</p><ul><li><a href=\"/" + u[6]
						+ "/infoissue.nsf/WebApp?ReadForm\">公告通知</a></li>");
				if (u[3].contains("mail")) {
					b.append("<li><a href=\"/").append(u[5]).append("/mobileMemo?openForm\">写邮件</a></li><li><a href=\"/").append(u[5])
							.append("/$$MobileMore?openform&amp;viewname=($MobileInbox)&amp;start=1&amp;count=20\">更多邮件</a></li>");
				}
				b.append("</ul><h4>我的签到</h4><ul>");
				for (String c : checkins) {
					String[] f = c.split("\\|", -1);
					if (f[0].equals(u[0])) b.append("<li>").append(f[1]).append(" ").append(esc(f[3])).append("</li>");
				}
				page(ex, "更多", b + "</ul>");
			}
			case "mobilememo" -> {
				if (!mine(ex, u, p, "/mobilememo")) return;
				if (q.containsKey("createdocument")) sendMail(ex, u, q);
				else page(ex, "写邮件", "<form method=\"post\" action=\"mobileMemo?CreateDocument\">收件人（姓名或账号，逗号分隔）：<br>"
						+ "<input name=\"SendTo\"><br>主题：<br><input name=\"Subject\"><br>正文：<br><textarea name=\"Body\"></textarea><br>"
						+ "<input type=\"submit\" value=\"发送\"></form>");
			}
			case "$$mobilemore" -> {
				if (!mine(ex, u, p, "/$$mobilemore")) return;
				boolean sent = q.getOrDefault("viewname", "").toLowerCase(Locale.ROOT).contains("sent");
				List<String[]> all = mails(u, sent ? "WebSent" : "Inbox");
				int start = Math.max(num(q.get("start"), 1), 1), count = Math.max(num(q.get("count"), 20), 1);
				StringBuilder b = new StringBuilder("<ul>");
				for (String[] m : all.subList(Math.min(start - 1, all.size()), Math.min(start - 1 + count, all.size()))) {
					b.append("<li><a href=\"/").append(u[5]).append(sent ? "/MobileSent/" : "/MobileInbox/").append(m[3]).append("?OpenDocument\">")
							.append("Y".equals(m[2]) ? "<b>" + esc(m[7]) + "</b>" : esc(m[7])).append("</a> ").append(esc(m[5])).append(" ").append(m[4]).append("</li>");
				}
				b.append("</ul>");
				if (start - 1 + count < all.size()) {
					b.append("<a href=\"$$MobileMore?openform&amp;viewname=").append(sent ? "($MobileSent)" : "($MobileInbox)")
							.append("&amp;start=").append(start + count).append("&amp;count=").append(count).append("\">下一页</a>");
				}
				page(ex, sent ? "已发送" : "收件箱", b.toString());
			}
			default -> notFound(ex);
		}
	}

	private static String route(String p) {
		if (p.startsWith(AGENTS)) {
			String a = p.substring(AGENTS.length());
			return a.matches("gettodo|getdone|getmail|getuserinfo|personxmlview/\\$first|getdeptxml") ? a : null;
		}
		if (p.equals("/oanames.nsf/ajaxgetdatanew")) return "lookup";
		if (p.equals("/weboa/common/msigninlog.nsf/signinform")) return "signin";
		if (p.equals("/weboa/mobilewebpage.nsf/menuform")) return "menu";
		if (p.startsWith("/weboa/flow.nsf/0/")) return "flow";
		if (p.contains("/infoissue.nsf/0/")) return "notice";
		for (String end : new String[] {"/infoissue.nsf/webapp", "/searchmailmobile", "/mobilememo", "/$$mobilemore"}) {
			if (p.endsWith(end) && p.length() > end.length()) return end.substring(end.lastIndexOf('/') + 1);
		}
		return MAIL_DOC.matcher(p).matches() ? "maildoc" : null;
	}

	private void login(HttpExchange ex, Map<String, String> q) throws IOException {
		String[] u = null;
		for (String[] r : users) {
			if (r[0].equalsIgnoreCase(q.get("username")) && r[1].equals(q.get("password"))) u = r;
		}
		if (u == null) {
			send(ex, 200, "text/html; charset=UTF-8", "<html><body><!-- _%INCORRECTPASSWORD%_ -->用户名或密码错误</body></html>");
			return;
		}
		byte[] id = new byte[16];
		random.nextBytes(id);
		String sid = HexFormat.of().withUpperCase().formatHex(id);
		sessions.put(sid, u);
		ex.getResponseHeaders().add("Set-Cookie", "DomAuthSessId=" + sid + "; Path=/");
		String to = q.get("redirectto");
		if (to != null && !to.isEmpty()) {
			ex.getResponseHeaders().add("Location", to);
			send(ex, 302, "text/html; charset=UTF-8", "");
		} else {
			page(ex, "登录成功", "<p>" + esc(u[2]) + "，欢迎使用</p>");
		}
	}

	private String[] session(HttpExchange ex) {
		String[] u = null;
		for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : c.split(";")) {
				part = part.trim();
				if (u == null && part.startsWith("DomAuthSessId=")) u = sessions.get(part.substring("DomAuthSessId=".length()));
			}
		}
		return u;
	}

	/** False (after answering an error) when the mail database in the path is not the user's. */
	private static boolean mine(HttpExchange ex, String[] u, String p, String end) throws IOException {
		if (p.substring(1, p.length() - end.length()).equalsIgnoreCase(u[5])) return true;
		text(ex, NOT_YOURS + "\n");
		return false;
	}

	private void flow(HttpExchange ex, String[] u, String id) throws IOException {
		for (List<String[]> list : List.of(todo, done)) {
			for (String[] t : list) {
				if (!t[0].equals(u[0]) || !t[3].equalsIgnoreCase(id)) continue;
				boolean open = list == todo;
				if (open && "POST".equals(ex.getRequestMethod())) {
					todo.remove(t);
					t[1] = now();
					done.add(0, t);
					open = false;
				}
				page(ex, t[5], "<p>发送人：" + esc(t[4]) + "<br>时间：" + t[1] + "<br>流程：" + esc(t[2]) + " → " + esc(t[6]) + "</p>"
						+ (open ? "<form method=\"post\" action=\"?SaveDocument\"><input type=\"submit\" value=\"办理完毕\"></form>" : "<p>已办理</p>"));
				return;
			}
		}
		notFound(ex);
	}

	private void sendMail(HttpExchange ex, String[] u, Map<String, String> q) throws IOException {
		String to = q.getOrDefault("sendto", "").trim(), subject = q.getOrDefault("subject", ""), body = q.getOrDefault("body", "");
		if (to.isEmpty()) {
			page(ex, "写邮件", "<p>请填写收件人</p>");
			return;
		}
		String time = now();
		for (String name : to.split("[,，;；\\s]+")) {
			for (String[] r : users) {
				if (r[0].equalsIgnoreCase(name) || r[2].equals(name)) {
					mails.add(0, new String[] {r[0], "Inbox", "Y", "M9" + nextMail++, time, u[2], to, subject, body});
				}
			}
		}
		mails.add(0, new String[] {u[0], "WebSent", "N", "M9" + nextMail++, time, u[2], to, subject, body});
		page(ex, "写邮件", "<p>邮件已发送</p>");
	}

	private static boolean matches(String[] m, String[] clauses) {
		for (String c : clauses) {
			Matcher cm = CLAUSE.matcher(c.trim());
			String word = cm.matches() ? cm.group(2).trim() : c.trim();
			String hay = !cm.matches() ? m[5] + "\n" + m[6] + "\n" + m[7] + "\n" + m[8]
					: switch (cm.group(1).toLowerCase(Locale.ROOT)) {
						case "subject" -> m[7];
						case "body" -> m[8];
						default -> m[5];
					};
			if (!word.isEmpty() && hay.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) return true;
		}
		return false;
	}

	private static List<String> rows(List<String[]> items, String[] u) {
		List<String> out = new ArrayList<>();
		for (String[] t : items) {
			if (t[0].equals(u[0])) out.add(String.join("§", t[1], t[2], t[3], t[4], t[5], t[6], "/weboa/flow.nsf/0/" + t[3] + "?OpenDocument"));
		}
		return out;
	}

	private List<String[]> mails(String[] u, String folder) {
		List<String[]> out = new ArrayList<>();
		for (String[] m : mails) {
			if (m[0].equals(u[0]) && m[1].equals(folder)) out.add(m);
		}
		return out;
	}

	private static String mailRows(String[] u, List<String[]> ms) {
		List<String> out = new ArrayList<>();
		for (String[] m : ms) {
			out.add(String.join("§", m[4], m[2], m[7], m[3], m[5], "/" + u[5] + "/" + m[1] + "/" + m[3] + "?OpenDocument"));
		}
		return lines(out);
	}

	private static String lines(List<String> rows) {
		StringBuilder b = new StringBuilder();
		for (String r : rows) b.append(r).append('\n');
		return b.toString();
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			m.put(decode(i < 0 ? kv : kv.substring(0, i)).toLowerCase(Locale.ROOT), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void page(HttpExchange ex, String title, String body) throws IOException {
		send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
	}

	private static void text(HttpExchange ex, String s) throws IOException {
		send(ex, 200, "text/plain; charset=UTF-8", s);
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain; charset=UTF-8", "Not Found");
	}

	private static void send(HttpExchange ex, int code, String type, String s) throws IOException {
		send(ex, code, type, s.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) ex.getResponseBody().write(b);
	}
}
