/*
 * Stand-ins for the clouds a profile signs in to (auth, FileTransfer): OneDrive, SugarSync, Box,
 * Dropbox and Google Drive, each with one account (USER, PASSWORD) and its files in <state>/<provider>.
 * Sign-in: the providers' authorize pages (GET shows the sign-in form; POST with user and password
 * redirects to the app's redirect_uri with a code, or with error=access_denied) and token URLs (code or
 * refresh token for an access token); SugarSync hands its refresh token for user and password and its
 * access token for the refresh token. Files: the subset of each provider's API that FileTransfer calls
 * (upload, download, delete, the listing that finds a file's id, quota), for the access tokens handed out.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInClouds {
	public static final String USER = "clouduser@mail.example", PASSWORD = "cloud-secret-1";
	public static final String SUGARSYNC = "https://api.sugarsync.com";
	static final String BRIEFCASE = "/folder/:sc:1:2";
	/** Size of each account. */
	public static final long QUOTA = 2L * 1000 * 1000 * 1000;

	// sign-in codes -> provider, client id, redirect; tokens -> provider
	static final Map<String, String[]> codes = new ConcurrentHashMap<>();
	static final Map<String, String> tokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();
	// file ids of Box, Google Drive and SugarSync: "<provider>/<name>" <-> id
	static final Map<String, String> idOf = new ConcurrentHashMap<>(), nameOf = new ConcurrentHashMap<>();
	static final AtomicLong nextId = new AtomicLong(1000);

	static void register() {
		oauth("onedrive", "login.microsoftonline.com", "/common/oauth2/v2.0/authorize", "login.microsoftonline.com", "/common/oauth2/v2.0/token");
		oauth("box", "account.box.com", "/api/oauth2/authorize", "api.box.com", "/oauth2/token");
		oauth("dropbox", "www.dropbox.com", "/oauth2/authorize", "api.dropboxapi.com", "/oauth2/token");
		oauth("gdrive", "accounts.google.com", "/o/oauth2/v2/auth", "oauth2.googleapis.com", "/token");
		StandIn.route("graph.microsoft.com", "/v1.0/me/drive", SignInClouds::oneDrive);
		StandIn.route("api.sugarsync.com", "/", SignInClouds::sugarSync);
		StandIn.route("api.box.com", "/2.0/", SignInClouds::box);
		StandIn.route("upload.box.com", "/api/2.0/files/", SignInClouds::box);
		for (String call : new String[]{"/2/files/upload", "/2/files/download"}) StandIn.route("content.dropboxapi.com", call, SignInClouds::dropbox);
		for (String call : new String[]{"/2/files/delete_v2", "/2/users/get_space_usage"}) StandIn.route("api.dropboxapi.com", call, SignInClouds::dropbox);
		StandIn.route("www.googleapis.com", "/drive/v3/", SignInClouds::googleDrive);
		StandIn.route("www.googleapis.com", "/upload/drive/v3/files/", SignInClouds::googleDrive);
	}

	static String random() {
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	static File folder(String provider) {
		File f = new File(StandIn.dir, provider);
		f.mkdirs();
		return f;
	}

	static void json(HttpExchange ex, int status, String json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		StandIn.reply(ex, status, json);
	}

	// ---- sign-in

	static void oauth(String provider, String authHost, String authPath, String tokenHost, String tokenPath) {
		StandIn.route(authHost, authPath, ex -> authorize(ex, provider));
		StandIn.route(tokenHost, tokenPath, ex -> token(ex, provider));
	}

	static void authorize(HttpExchange ex, String provider) throws IOException {
		Map<String, String> p = StandIn.params(ex, StandIn.body(ex));
		String redirect = p.get("redirect_uri");
		if (redirect == null || p.get("client_id") == null || !"code".equals(p.get("response_type"))) {
			StandIn.reply(ex, 400, "invalid_request");
			return;
		}
		if (ex.getRequestMethod().equals("GET")) {
			StandIn.reply(ex, 200, "<html><body><form method=\"post\">User <input name=\"user\"> Password <input name=\"password\" type=\"password\">"
					+ " <input type=\"submit\" value=\"Sign in and allow\"></form></body></html>");
			return;
		}
		String answer = "error=access_denied";
		if (USER.equals(p.get("user")) && PASSWORD.equals(p.get("password"))) {
			String code = random();
			codes.put(code, new String[]{provider, p.get("client_id"), redirect});
			answer = "code=" + code;
		}
		if (p.get("state") != null) answer += "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
		StandIn.reply(ex, 302, new byte[0]);
	}

	static void token(HttpExchange ex, String provider) throws IOException {
		Map<String, String> p = StandIn.params(ex, StandIn.body(ex));
		String refresh = null;
		if ("authorization_code".equals(p.get("grant_type"))) {
			String[] c = codes.remove(String.valueOf(p.get("code")));
			if (c != null && c[0].equals(provider) && c[1].equals(p.get("client_id")) && c[2].equals(p.get("redirect_uri"))) {
				refresh = random();
				refreshTokens.put(refresh, provider);
			}
		} else if ("refresh_token".equals(p.get("grant_type")) && provider.equals(refreshTokens.get(String.valueOf(p.get("refresh_token"))))) {
			refresh = p.get("refresh_token");
		}
		if (refresh == null) {
			json(ex, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		// Access tokens and codes never lapse here, although expires_in says 3600, while the real
		// providers refuse an access token after its stated lifetime. PKCE is not checked either:
		// any code_verifier passes, whereas the real token endpoints refuse a verifier that
		// doesn't match the challenge sent to authorize.
		String access = random();
		tokens.put(access, provider);
		json(ex, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"refresh_token\":\"" + refresh + "\"}");
	}

	static boolean signedIn(HttpExchange ex, String provider) throws IOException {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		if (provider.equals(tokens.get(provider.equals("sugarsync") ? auth : auth.replaceFirst("^Bearer ", "")))) return true;
		StandIn.reply(ex, 401, "not signed in");
		return false;
	}

	// ---- file ids of the providers that address files by id

	static String id(String provider, String name) {
		return idOf.computeIfAbsent(provider + "/" + name, k -> {
			String id = "" + nextId.incrementAndGet();
			nameOf.put(id, k);
			return id;
		});
	}

	/** The file of an id, or null (404 sent) if the provider has no such file. */
	static File byId(HttpExchange ex, String provider, String id) throws IOException {
		String key = nameOf.get(id);
		File f = key != null && key.startsWith(provider + "/") ? new File(folder(provider), key.substring(provider.length() + 1)) : null;
		if (f != null && f.isFile()) return f;
		StandIn.reply(ex, 404, "not found");
		return null;
	}

	static void delete(HttpExchange ex, String provider, File f) throws IOException {
		f.delete();
		String id = idOf.remove(provider + "/" + f.getName());
		if (id != null) nameOf.remove(id);
		StandIn.reply(ex, 204, new byte[0]);
	}

	static String[] files(String provider) {
		String[] names = folder(provider).list();
		Arrays.sort(names);
		return names;
	}

	static boolean goodName(String name) {
		return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..") && !name.equals(".");
	}

	/** A string value of a flat JSON object. */
	static String jsonString(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	// ---- OneDrive (Microsoft Graph): the drive with its quota, files in the app's folder by path

	static void oneDrive(HttpExchange ex) throws IOException {
		byte[] body = StandIn.body(ex);
		if (!signedIn(ex, "onedrive")) return;
		String path = ex.getRequestURI().getPath().substring("/v1.0/me/drive".length());
		File root = folder("onedrive");
		if (path.isEmpty() && ex.getRequestMethod().equals("GET")) {
			long used = Clouds.used(root);
			json(ex, 200, "{\"id\":\"1\",\"driveType\":\"personal\",\"quota\":{\"total\":" + QUOTA + ",\"used\":" + used + ",\"remaining\":" + (QUOTA - used) + ",\"state\":\"normal\"}}");
			return;
		}
		String prefix = "/special/approot:/";
		boolean content = path.endsWith(":/content");
		if (!path.startsWith(prefix) || content == ex.getRequestMethod().equals("DELETE")) {
			StandIn.reply(ex, 400, "invalidRequest");
			return;
		}
		// the item: approot:/<name> or approot:/<name>:, its content: approot:/<name>:/content
		String name = path.substring(prefix.length(), content ? path.length() - ":/content".length() : path.length());
		Clouds.files(ex, root, name.endsWith(":") && !content ? name.substring(0, name.length() - 1) : name, body);
	}

	// ---- Dropbox: files in the app's folder by path, the arguments in JSON (the header for content calls)

	static void dropbox(HttpExchange ex) throws IOException {
		byte[] body = StandIn.body(ex);
		if (!signedIn(ex, "dropbox")) return;
		String call = ex.getRequestURI().getPath();
		File root = folder("dropbox");
		if (call.equals("/2/users/get_space_usage")) {
			json(ex, 200, "{\"used\":" + Clouds.used(root) + ",\"allocation\":{\".tag\":\"individual\",\"allocated\":" + QUOTA + "}}");
			return;
		}
		String arg = call.startsWith("/2/files/delete") ? new String(body, StandardCharsets.UTF_8) : ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
		String path = arg == null ? null : jsonString(arg, "path");
		// A path that names a folder is refused here as malformed. Dropbox itself takes nested
		// paths and creates the folders on upload.
		if (path == null || !path.startsWith("/") || !goodName(path.substring(1))) {
			json(ex, 400, "{\"error_summary\":\"path/malformed_path/\"}");
			return;
		}
		File f = new File(root, path.substring(1));
		String metadata = "{\".tag\":\"file\",\"name\":" + JSONObject.quote(f.getName()) + ",\"path_display\":" + JSONObject.quote(path) + ",\"size\":";
		// The mode and autorename arguments in Dropbox-API-Arg are ignored, so an existing file is
		// always overwritten, and no quota is checked. With Dropbox's default mode, add, an
		// existing file with other content gives a path conflict error, and a full account gets
		// insufficient_space.
		if (call.equals("/2/files/upload")) {
			Files.write(f.toPath(), body);
			json(ex, 200, metadata + body.length + "}");
		} else if (!f.isFile()) {
			String lookup = call.equals("/2/files/download") ? "path" : "path_lookup";
			json(ex, 409, "{\"error_summary\":\"" + lookup + "/not_found/\",\"error\":{\".tag\":\"" + lookup + "\",\"" + lookup + "\":{\".tag\":\"not_found\"}}}");
		} else if (call.equals("/2/files/download")) {
			ex.getResponseHeaders().set("Dropbox-API-Result", metadata + f.length() + "}");
			StandIn.reply(ex, 200, Files.readAllBytes(f.toPath()));
		} else {
			long size = f.length();
			f.delete();
			json(ex, 200, "{\"metadata\":" + metadata + size + "}}");
		}
	}

	// ---- Box: the user with the space, the root folder's items, files by id; uploads as multipart forms

	static void box(HttpExchange ex) throws IOException {
		byte[] body = StandIn.body(ex);
		if (!signedIn(ex, "box")) return;
		String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
		File root = folder("box");
		if (path.equals("/2.0/users/me") && method.equals("GET")) {
			json(ex, 200, "{\"type\":\"user\",\"id\":\"1\",\"login\":\"" + USER + "\",\"space_amount\":" + QUOTA + ",\"space_used\":" + Clouds.used(root) + "}");
		} else if (path.equals("/2.0/folders/0/items") && method.equals("GET")) {
			Map<String, String> p = StandIn.params(ex, null);
			int offset = Integer.parseInt(p.getOrDefault("offset", "0")), limit = Integer.parseInt(p.getOrDefault("limit", "100"));
			String[] names = files("box");
			StringBuilder entries = new StringBuilder();
			for (int i = offset; i < Math.min(names.length, offset + limit); i++)
				entries.append(entries.length() > 0 ? "," : "").append("{\"type\":\"file\",\"id\":\"").append(id("box", names[i])).append("\",\"name\":").append(JSONObject.quote(names[i])).append("}");
			json(ex, 200, "{\"total_count\":" + names.length + ",\"entries\":[" + entries + "],\"offset\":" + offset + ",\"limit\":" + limit + "}");
		} else if (path.matches("/2\\.0/files/\\w+(/content)?") && (method.equals("GET") == path.endsWith("/content"))) {
			File f = byId(ex, "box", path.split("/")[3]);
			if (f == null) return;
			// The content comes back directly with 200 here, while Box answers a download request
			// with a 302 redirect to a download URL.
			if (method.equals("GET")) StandIn.reply(ex, 200, Files.readAllBytes(f.toPath()));
			else if (method.equals("DELETE")) delete(ex, "box", f);
			else StandIn.reply(ex, 405, "method not allowed");
		} else if (path.matches("/api/2\\.0/files/(\\w+/)?content") && method.equals("POST")) {
			// the form: "attributes" (JSON with name and parent) and "file"
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String form = new String(body, StandardCharsets.ISO_8859_1), attributes = null, file = null;
			for (String part : form.split("--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)))) {
				int end = part.indexOf("\r\n\r\n");
				if (end < 0) continue;
				String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
				if (part.substring(0, end).contains("name=\"attributes\"")) attributes = value;
				if (part.substring(0, end).contains("name=\"file\"")) file = value;
			}
			File f;
			if (path.equals("/api/2.0/files/content")) {
				String name = attributes == null ? null : jsonString(attributes, "name");
				if (file == null || !goodName(name) || !"0".equals(jsonString(attributes.substring(attributes.indexOf("\"parent\"")), "id"))) {
					json(ex, 400, "{\"type\":\"error\",\"status\":400,\"code\":\"bad_request\"}");
					return;
				}
				f = new File(root, name);
				if (f.exists()) {
					json(ex, 409, "{\"type\":\"error\",\"status\":409,\"code\":\"item_name_in_use\",\"context_info\":{\"conflicts\":{\"type\":\"file\",\"id\":\"" + id("box", name) + "\"}}}");
					return;
				}
			} else if ((f = byId(ex, "box", path.split("/")[4])) == null || file == null) {
				if (f != null) json(ex, 400, "{\"type\":\"error\",\"status\":400,\"code\":\"bad_request\"}");
				return;
			}
			Files.write(f.toPath(), file.getBytes(StandardCharsets.ISO_8859_1));
			json(ex, 201, "{\"total_count\":1,\"entries\":[{\"type\":\"file\",\"id\":\"" + id("box", f.getName()) + "\",\"name\":" + JSONObject.quote(f.getName()) + ",\"size\":" + f.length() + "}]}");
		} else {
			json(ex, 404, "{\"type\":\"error\",\"status\":404,\"code\":\"not_found\"}");
		}
	}

	// ---- Google Drive: storage quota, files found by name, made with metadata, content by id

	static void googleDrive(HttpExchange ex) throws IOException {
		byte[] body = StandIn.body(ex);
		if (!signedIn(ex, "gdrive")) return;
		String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
		String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (override != null && method.equals("POST")) method = override;
		Map<String, String> p = StandIn.params(ex, null);
		File root = folder("gdrive");
		if (path.equals("/drive/v3/about") && method.equals("GET")) {
			// The fields parameter is ignored here, while Drive v3 refuses an about request that
			// lacks it.
			json(ex, 200, "{\"storageQuota\":{\"limit\":\"" + QUOTA + "\",\"usage\":\"" + Clouds.used(root) + "\"}}");
		} else if (path.equals("/drive/v3/files") && method.equals("GET")) {
			// q: name = '<name>' and trashed = false
			Matcher m = Pattern.compile("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(String.valueOf(p.get("q")));
			if (!m.find()) {
				json(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Invalid Value\"}}");
				return;
			}
			String name = m.group(1).replace("\\'", "'").replace("\\\\", "\\");
			boolean found = goodName(name) && new File(root, name).isFile();
			json(ex, 200, "{\"files\":[" + (found ? "{\"id\":\"" + id("gdrive", name) + "\"}" : "") + "]}");
		} else if (path.equals("/drive/v3/files") && method.equals("POST")) {
			String name = jsonString(new String(body, StandardCharsets.UTF_8), "name");
			if (!goodName(name)) {
				json(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Invalid Value\"}}");
				return;
			}
			// An existing file of that name is emptied and keeps its id. Drive allows several
			// files with one name, so it would create a new file with a new id.
			Files.write(new File(root, name).toPath(), new byte[0]);
			json(ex, 200, "{\"kind\":\"drive#file\",\"id\":\"" + id("gdrive", name) + "\",\"name\":" + JSONObject.quote(name) + "}");
		} else if (path.matches("/drive/v3/files/\\w+") && (method.equals("DELETE") || method.equals("GET") && "media".equals(p.get("alt")))) {
			File f = byId(ex, "gdrive", path.substring(path.lastIndexOf('/') + 1));
			if (f == null) return;
			if (method.equals("GET")) StandIn.reply(ex, 200, Files.readAllBytes(f.toPath()));
			else delete(ex, "gdrive", f);
		} else if (path.matches("/upload/drive/v3/files/\\w+") && method.equals("PATCH") && "media".equals(p.get("uploadType"))) {
			File f = byId(ex, "gdrive", path.substring(path.lastIndexOf('/') + 1));
			if (f == null) return;
			Files.write(f.toPath(), body);
			json(ex, 200, "{\"kind\":\"drive#file\",\"id\":\"" + id("gdrive", f.getName()) + "\",\"name\":" + JSONObject.quote(f.getName()) + "}");
		} else {
			json(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
		}
	}

	// ---- SugarSync: sign-in with user and password, the user with quota and Magic Briefcase, files by URL

	static String xmlValue(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
	}

	static void created(HttpExchange ex, String location, String xml) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		if (xml != null) ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		StandIn.reply(ex, 201, xml == null ? "" : xml);
	}

	static void sugarSync(HttpExchange ex) throws IOException {
		byte[] body = StandIn.body(ex);
		String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod(), xml = new String(body, StandardCharsets.UTF_8);
		if (path.equals("/app-authorization") && method.equals("POST")) {
			if (!USER.equals(xmlValue(xml, "username")) || !PASSWORD.equals(xmlValue(xml, "password")) || xmlValue(xml, "accessKeyId") == null) {
				StandIn.reply(ex, 401, "Authorization Required");
				return;
			}
			String refresh = SUGARSYNC + "/app-authorization/" + random();
			refreshTokens.put(refresh, "sugarsync");
			created(ex, refresh, null);
			return;
		}
		if (path.equals("/authorization") && method.equals("POST")) {
			if (!"sugarsync".equals(refreshTokens.get(String.valueOf(xmlValue(xml, "refreshToken"))))) {
				StandIn.reply(ex, 401, "Authorization Required");
				return;
			}
			String access = SUGARSYNC + "/authorization/" + random();
			tokens.put(access, "sugarsync");
			String expiration = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(System.currentTimeMillis() + 3600_000));
			created(ex, access, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><authorization><expiration>" + expiration + "</expiration><user>" + SUGARSYNC + "/user/1</user></authorization>");
			return;
		}
		if (!signedIn(ex, "sugarsync")) return;
		File root = folder("sugarsync");
		ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		if (path.equals("/user") && method.equals("GET")) {
			StandIn.reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><user><username>" + USER + "</username><nickname>clouduser</nickname><quota><limit>" + QUOTA
					+ "</limit><usage>" + Clouds.used(root) + "</usage></quota><magicBriefcase>" + SUGARSYNC + BRIEFCASE + "</magicBriefcase></user>");
		} else if (path.equals(BRIEFCASE + "/contents") && method.equals("GET")) {
			Map<String, String> p = StandIn.params(ex, null);
			int start = Integer.parseInt(p.getOrDefault("start", "0")), max = Integer.parseInt(p.getOrDefault("max", "500"));
			String[] names = files("sugarsync");
			StringBuilder list = new StringBuilder();
			for (int i = start; i < Math.min(names.length, start + max); i++)
				list.append("<file><displayName>").append(names[i]).append("</displayName><ref>").append(SUGARSYNC).append("/file/").append(id("sugarsync", names[i]))
						.append("</ref><size>").append(new File(root, names[i]).length()).append("</size><mediaType>application/octet-stream</mediaType></file>");
			StandIn.reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><collectionContents start=\"" + start + "\" hasMore=\"" + (start + max < names.length)
					+ "\" end=\"" + Math.min(names.length, start + max) + "\">" + list + "</collectionContents>");
		} else if (path.equals(BRIEFCASE) && method.equals("POST")) {
			String name = xmlValue(xml, "displayName");
			if (!goodName(name) || new File(root, name).exists()) {
				StandIn.reply(ex, 400, "Bad Request");
				return;
			}
			Files.write(new File(root, name).toPath(), new byte[0]);
			created(ex, SUGARSYNC + "/file/" + id("sugarsync", name), null);
		} else if (path.matches("/file/\\w+(/data)?")) {
			File f = byId(ex, "sugarsync", path.split("/")[2]);
			if (f == null) return;
			boolean data = path.endsWith("/data");
			if (data && method.equals("GET")) StandIn.reply(ex, 200, Files.readAllBytes(f.toPath()));
			else if (data && method.equals("PUT")) {
				Files.write(f.toPath(), body);
				StandIn.reply(ex, 204, new byte[0]);
			} else if (!data && method.equals("DELETE")) delete(ex, "sugarsync", f);
			else StandIn.reply(ex, 405, "Method Not Allowed");
		} else {
			StandIn.reply(ex, 404, "Not Found");
		}
	}
}
