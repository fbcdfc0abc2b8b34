package com.ibm.jvm.j9.dump;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the console in a JVM of its own, as the README does, types commands on its input and
 * returns everything it printed.
 */
public class ConsoleRun {
	public static final String MAIN = "com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole";

	/**
	 * Runs the program's own start with the given switches, typing each command and then "quit".
	 */
	public static String run(String[] args, String... commands) throws Exception {
		return runClass(MAIN, null, args, commands);
	}

	/**
	 * Runs mainClass in dir (or the current directory), typing the commands; a "quit" is added
	 * when the last command is not one.
	 */
	public static String runClass(String mainClass, File dir, String[] args, String... commands) throws Exception {
		List cmd = new ArrayList();
		// Uses the same java and class path as the running tests, so the console can load the test
		// classes too.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// Error output is merged in, so error messages come back with the normal output.
		pb.redirectErrorStream(true);
		if (dir != null) {
			pb.directory(dir);
		}
		Process p = pb.start();
		StringBuffer in = new StringBuffer();
		for (int i = 0; i < commands.length; i++) {
			in.append(commands[i]).append("\n");
		}
		// Any last command starting with "q" counts as quitting, so no second "quit" is sent.
		if (commands.length == 0 || !commands[commands.length - 1].startsWith("q")) {
			in.append("quit\n");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is drained on its own thread. Otherwise the program could block on a full pipe
		// while its input is still being written.
		Thread reader = new Thread(() -> {
			try (InputStream is = p.getInputStream()) {
				is.transferTo(out);
			} catch (Exception e) {
			}
		});
		reader.start();
		// Closing the stream ends the program's input.
		try (OutputStream os = p.getOutputStream()) {
			os.write(in.toString().getBytes());
		} catch (Exception e) {
			// the program ended before reading all its input
		}
		// A program still running after 120 seconds is killed, and whatever it printed is
		// returned.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		reader.join(10000);
		return out.toString();
	}
}
