/*
 * Stand-ins for the clouds a profile points at (FileTransfer): a NAS reached over SFTP (Apache SSHD on
 * 127.0.0.1:SFTP_PORT, one password account, its files in <state>/sftp), a Nextcloud server on
 * NEXTCLOUD_HOST (WebDAV GET/PUT/DELETE under /remote.php/dav/files/<user>/ and the OCS user call that
 * gives the quota, Basic auth, its files in <state>/nextcloud/<user>) and the share host of the app's
 * own storage and shared clouds (GET/PUT/DELETE of /<bucket>/<folder>/<name>, GET /<bucket>/quota,
 * its files in <state>/sharehost/<bucket>).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.extensions.openssh.AbstractOpenSSHExtensionParser.OpenSSHExtension;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.server.session.ServerSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Fakes a NAS over SFTP, a Nextcloud account and share host buckets, but the HTTP side answers
 * only GET, PUT and DELETE of files plus the quota calls, so other WebDAV methods such as PROPFIND
 * or MKCOL get 405, unlike a real Nextcloud server.
 */
public class Clouds {
	public static final int SFTP_PORT = 2222;
	public static final String SFTP_USER = "nasuser", SFTP_PASSWORD = "nas-secret-1";
	public static final String NEXTCLOUD_HOST = "cloud.nextcloud.example";
	public static final String NEXTCLOUD_USER = "ncuser", NEXTCLOUD_PASSWORD = "nc-secret-1";
	public static final String SHARE_HOST = "files.sharehost.example";
	/** Size of a Nextcloud account and of a share host bucket. */
	public static final long QUOTA = 5L * 1000 * 1000 * 1000;

	static void register() throws IOException {
		startSftp();
		StandIn.route(NEXTCLOUD_HOST, "/remote.php/dav/files/", Clouds::nextcloudDav);
		StandIn.route(NEXTCLOUD_HOST, "/ocs/v1.php/cloud/users/", Clouds::nextcloudUser);
		StandIn.route(SHARE_HOST, "/", Clouds::shareHost);
	}

	// ---- SFTP: a NAS with one account; statvfs@openssh.com answers from the disk it stores on

	static void startSftp() throws IOException {
		File root = new File(StandIn.dir, "sftp");
		root.mkdirs();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(SFTP_PORT);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(StandIn.dir, "sftp-hostkey.ser").toPath()));
		sshd.setPasswordAuthenticator((user, password, session) -> SFTP_USER.equals(user) && SFTP_PASSWORD.equals(password));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath().toAbsolutePath()));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory() {
			@Override
			public Command createSubsystem(ChannelSession channel) throws IOException {
				return new NasSubsystem(channel, this);
			}
		}));
		sshd.start();
	}

	static class NasSubsystem extends SftpSubsystem {
		NasSubsystem(ChannelSession channel, SftpSubsystemFactory factory) {
			super(channel, factory);
		}

		@Override
		protected List<OpenSSHExtension> resolveOpenSSHExtensions(ServerSession session) {
			List<OpenSSHExtension> list = new ArrayList<>(super.resolveOpenSSHExtensions(session));
			list.add(new OpenSSHExtension("statvfs@openssh.com", "2"));
			return list;
		}

		@Override
		protected void executeExtendedCommand(Buffer buffer, int id, String extension) throws IOException {
			if (!extension.equals("statvfs@openssh.com")) {
				super.executeExtendedCommand(buffer, id, extension);
				return;
			}
			FileStore store = Files.getFileStore(resolveFile(buffer.getString()));
			// The block sizes are fixed at 4096 and the file system id and flags at zero, whereas
			// OpenSSH's own statvfs reply gives the values of the file system itself.
			long block = 4096;
			Buffer reply = prepareReply(buffer);
			reply.putByte((byte) SftpConstants.SSH_FXP_EXTENDED_REPLY);
			reply.putInt(id);
			for (long v : new long[]{block, block, store.getTotalSpace() / block, store.getUnallocatedSpace() / block,
					store.getUsableSpace() / block, 0, 0, 0, 0, 0, 255})
				reply.putLong(v);
			send(reply);
		}
	}

	// ---- Nextcloud: WebDAV files and the OCS user record with its quota

	static boolean signedIn(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((NEXTCLOUD_USER + ":" + NEXTCLOUD_PASSWORD).getBytes(StandardCharsets.UTF_8));
		return expected.equals(auth);
	}

	static void nextcloudDav(HttpExchange ex) throws IOException {
		byte[] body = StandIn.body(ex);
		String rest = ex.getRequestURI().getPath().substring("/remote.php/dav/files/".length());
		int slash = rest.indexOf('/');
		if (!signedIn(ex) || slash < 0 || !rest.substring(0, slash).equals(NEXTCLOUD_USER)) {
			StandIn.reply(ex, 401, "not signed in");
			return;
		}
		files(ex, new File(StandIn.dir, "nextcloud/" + NEXTCLOUD_USER), rest.substring(slash + 1), body);
	}

	static void nextcloudUser(HttpExchange ex) throws IOException {
		String user = ex.getRequestURI().getPath().substring("/ocs/v1.php/cloud/users/".length());
		if (!signedIn(ex) || !user.equals(NEXTCLOUD_USER)) {
			StandIn.reply(ex, 401, "not signed in");
			return;
		}
		long used = used(new File(StandIn.dir, "nextcloud/" + NEXTCLOUD_USER));
		StandIn.reply(ex, 200, "{\"ocs\":{\"meta\":{\"status\":\"ok\",\"statuscode\":100},\"data\":{\"id\":\"" + user
				+ "\",\"quota\":{\"free\":" + (QUOTA - used) + ",\"used\":" + used + ",\"total\":" + QUOTA + "}}}}");
	}

	// ---- share host: buckets of the app's own storage, shared clouds and transfers

	static void shareHost(HttpExchange ex) throws IOException {
		byte[] body = StandIn.body(ex);
		String[] parts = ex.getRequestURI().getPath().substring(1).split("/", 2);
		if (!parts[0].matches("[0-9A-Za-z]+") || parts.length < 2) {
			StandIn.reply(ex, 404, "no such bucket");
			return;
		}
		File bucket = new File(StandIn.dir, "sharehost/" + parts[0]);
		if (parts[1].equals("quota") && ex.getRequestMethod().equals("GET")) {
			StandIn.reply(ex, 200, "{\"total\":" + QUOTA + ",\"free\":" + (QUOTA - used(bucket)) + "}");
			return;
		}
		files(ex, bucket, parts[1], body);
	}

	// ---- files of a folder: GET, PUT (making the folders on the way), DELETE

	static void files(HttpExchange ex, File root, String name, byte[] body) throws IOException {
		if (name.isEmpty() || name.startsWith("/") || name.contains("..") || name.contains("\\")) {
			StandIn.reply(ex, 400, "bad name");
			return;
		}
		File f = new File(root, name);
		switch (ex.getRequestMethod()) {
			case "GET":
				if (f.isFile()) StandIn.reply(ex, 200, Files.readAllBytes(f.toPath()));
				else StandIn.reply(ex, 404, "not found");
				break;
			case "PUT":
				// Missing parent folders are made here, whereas a WebDAV server such as Nextcloud
				// refuses a PUT into a missing collection with 409.
				f.getParentFile().mkdirs();
				boolean existed = f.exists();
				Files.write(f.toPath(), body);
				StandIn.reply(ex, existed ? 204 : 201, new byte[0]);
				break;
			case "DELETE":
				// A folder gives 404 here, whereas a WebDAV DELETE of a collection removes it with
				// all it holds.
				if (f.isFile() && f.delete()) StandIn.reply(ex, 204, new byte[0]);
				else StandIn.reply(ex, 404, "not found");
				break;
			default:
				StandIn.reply(ex, 405, "method not allowed");
		}
	}

	static long used(File dir) {
		long sum = 0;
		File[] list = dir.listFiles();
		if (list != null) for (File f : list) sum += f.isDirectory() ? used(f) : f.length();
		return sum;
	}
}
