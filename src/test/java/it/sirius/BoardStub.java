/*
 * Starts the Python board script as a child process for the tests and blocks until the script
 * prints its first line. Tests then connect to the port path it was given. Closing destroys the
 * process and waits for it to exit, so use it in try-with-resources.
 */
package it.sirius;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * avvia il sostituto della board (stubs/device/board.py) su uno pseudo-terminale per i test.
 * 
 */
public class BoardStub implements AutoCloseable {
	private final Process process;
	public final String port;
	
	public BoardStub(String profile, String... options) throws IOException {
		// The JVM pid in the path gives each test run its own port path, even for the same
		// profile.
		port = new File("target/COM-" + profile + "-" + ProcessHandle.current().pid()).getAbsolutePath();
		
		List<String> cmd = new ArrayList<String>(Arrays.asList("python3", "stubs/device/board.py", port, "--profile", "stubs/device/" + profile + ".json"));
		cmd.addAll(Arrays.asList(options));
		
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		
		//attendo la riga di pronto
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		
		if (out.readLine() == null) {
			throw new IOException("board stub not started");
		}
		
		//il resto dell'output viene scartato
		Thread drain = new Thread(() -> {
			// Reading the output until end of stream keeps the child from blocking on a full
			// output pipe.
			try {
				while (out.readLine() != null) {}
			} catch (IOException e) {}
		});
		// As a daemon, the reader thread does not keep the JVM alive after the tests end.
		drain.setDaemon(true);
		drain.start();
	}
	
	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
