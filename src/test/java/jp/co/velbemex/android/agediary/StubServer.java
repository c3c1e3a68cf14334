package jp.co.velbemex.android.agediary;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: runs one of the stub servers of stubs/servers as its own process on a free local port. */
public class StubServer {

	public final int port;
	private final Process process;

	/** Starts servers.NAME with the port first, then the given arguments, and waits for its "listening" line. */
	public StubServer(String name, String... args) throws IOException {
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("classes.dir", "target/classes"), "servers." + name, String.valueOf(port)));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String line;
		while ((line = out.readLine()) != null && !line.contains("listening")) {
		}
		if (line == null) {
			throw new IOException(name + " did not start");
		}
		final BufferedReader rest = out;
		Thread drain = new Thread() {
			public void run() {
				try {
					while (rest.readLine() != null) {
					}
				} catch (IOException e) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
	}

	public void stop() {
		process.destroy();
	}
}
