/*
 * Stand-in for the messenger's servers, which can't be had: the blocked-users list
 * (www.service.example/xmpp/block_user.php; the current blocks are written to blocks.txt in the
 * state folder, one "blocking_user blocked_user" a line), the group pictures
 * (images.example/xmpp/group_images.php, put by group id, get by "<gid>.enc"), the profile pictures
 * (images.example/xmpp/profile_images.php put by user id, answering the picture's version;
 * www.appvendor.example/xmpp/profile_images.php get by "<userid>_<version>.jpg.enc") and the media of
 * notes (www.appvendor.example/xmpp/note_media.php find and put, www.media-host.example get; by
 * media id and type). The pictures and media are stored as the app sends them (encrypted); all state
 * is in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Chat {
	static final Set<String> blocks = new LinkedHashSet<>();
	static final Map<String, byte[]> groupImages = new HashMap<>();
	static final Map<String, byte[]> profileImages = new HashMap<>();
	static final Map<String, Integer> profileVersions = new HashMap<>();
	static final Map<String, ByteArrayOutputStream> media = new HashMap<>();

	static void register() {
		StandIn.route("www.service.example", "/xmpp/block_user.php", Chat::blockUser);
		StandIn.route("images.example", "/xmpp/group_images.php", Chat::groupImage);
		StandIn.route("images.example", "/xmpp/profile_images.php", Chat::profileImage);
		StandIn.route("www.appvendor.example", "/xmpp/profile_images.php", Chat::profileImage);
		StandIn.route("www.appvendor.example", "/xmpp/note_media.php", Chat::noteMedia);
		StandIn.route("www.media-host.example", "/xmpp/note_media.php", Chat::noteMedia);
	}

	/** POST ?blocking_user=&blocked_user=[&block=1]: blocks, or without block=1 unblocks. */
	static synchronized void blockUser(HttpExchange e) throws IOException {
		Map<String, String> p = StandIn.params(e, null);
		String pair = p.getOrDefault("blocking_user", "") + " " + p.getOrDefault("blocked_user", "");
		if ("1".equals(p.get("block"))) blocks.add(pair);
		else blocks.remove(pair);
		Files.write(new File(StandIn.dir, "blocks.txt").toPath(), String.join("\n", blocks).getBytes(StandardCharsets.UTF_8));
		StandIn.reply(e, 200, "ok\n");
	}

	/** ?type=put&gid= with the picture as body; ?type=get&fn=<gid>.enc answers it, or 404. */
	static synchronized void groupImage(HttpExchange e) throws IOException {
		Map<String, String> p = StandIn.params(e, null);
		if ("put".equals(p.get("type"))) {
			groupImages.put(p.getOrDefault("gid", "") + ".enc", StandIn.body(e));
			StandIn.reply(e, 200, "ok\n");
		} else {
			byte[] image = groupImages.get(p.getOrDefault("fn", ""));
			StandIn.reply(e, image == null ? 404 : 200, image == null ? new byte[0] : image);
		}
	}

	/**
	 * ?type=put&uid=&pn=&enc=1 with the picture as body (empty: no picture): answers the new version,
	 * stored as "<uid>_<version>.jpg.enc"; ?type=get&fn= answers a stored picture, or 404.
	 */
	static synchronized void profileImage(HttpExchange e) throws IOException {
		Map<String, String> p = StandIn.params(e, null);
		if ("put".equals(p.get("type"))) {
			String uid = p.getOrDefault("uid", "");
			byte[] image = StandIn.body(e);
			int version = profileVersions.merge(uid, 1, Integer::sum);
			if (image.length > 0) profileImages.put(uid + "_" + version + ".jpg.enc", image);
			StandIn.reply(e, 200, String.valueOf(image.length > 0 ? version : 0));
		} else {
			byte[] image = profileImages.get(p.getOrDefault("fn", ""));
			StandIn.reply(e, image == null ? 404 : 200, image == null ? new byte[0] : image);
		}
	}

	/**
	 * Media by id and type: ?type=find&buflen= answers "1" when the whole media is stored, else the
	 * number of bytes stored; ?type=put[&append=1] stores (or appends) the body; ?type=get answers the
	 * media, or 404.
	 */
	static synchronized void noteMedia(HttpExchange e) throws IOException {
		Map<String, String> p = StandIn.params(e, null);
		String key = p.getOrDefault("id", "") + "." + p.getOrDefault("mtype", "");
		ByteArrayOutputStream stored = media.get(key);
		switch (p.getOrDefault("type", "")) {
			case "find": {
				int have = stored == null ? 0 : stored.size();
				StandIn.reply(e, 200, have > 0 && have >= Integer.parseInt(p.getOrDefault("buflen", "0")) ? "1" : String.valueOf(have));
				break;
			}
			case "put": {
				if (stored == null || !"1".equals(p.get("append"))) media.put(key, stored = new ByteArrayOutputStream());
				stored.write(StandIn.body(e));
				StandIn.reply(e, 200, "ok\n");
				break;
			}
			case "get":
				StandIn.reply(e, stored == null ? 404 : 200, stored == null ? new byte[0] : stored.toByteArray());
				break;
			default:
				StandIn.reply(e, 400, "unknown type");
		}
	}
}
