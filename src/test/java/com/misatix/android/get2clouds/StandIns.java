package com.misatix.android.get2clouds;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Starts the stand-in servers (stubs/server) in their own JVM before the tests run (surefire's listener),
 * with fresh state in target/standin; their output goes to target/standin/log.txt.
 */
public class StandIns extends RunListener {
	public static final File DIR = new File("target/standin");

	@Override
	public void testRunStarted(Description description) throws Exception {
		// listFiles gives null while the directory does not exist yet, as on the first run.
		for (File f : DIR.listFiles() == null ? new File[0] : DIR.listFiles()) f.delete();
		DIR.mkdirs();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=stubs/server/hosts",
				"-cp", System.getProperty("java.class.path"), "standin.StandIn", DIR.getPath()).redirectErrorStream(true).start();
		// Destroy, then wait, so the servers do not outlive the test JVM.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			p.destroy();
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}));
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		PrintWriter log = new PrintWriter(new FileWriter(new File(DIR, "log.txt")), true);
		// Reading stops at the ready line or at end of stream, whichever comes first.
		for (String line; (line = out.readLine()) != null && !line.equals("stand-ins ready"); ) log.println(line);
		// A dead child here means the stream ended without the ready line.
		if (!p.isAlive()) throw new IllegalStateException("the stand-ins did not start: see " + DIR + "/log.txt");
		// Keeps draining the pipe so the child never blocks on a full output buffer.
		new Thread(() -> out.lines().forEach(log::println)).start();
	}
}
