/*
 * Launches the game server from the source file stubs/GameServer.java with the running JDK's java
 * command, serving a folder on a fixed local port. startServer returns once a TCP connection
 * succeeds, and stop waits for the process to exit so the next test can use the port again.
 */
package net.torrario.avg.mimisuma;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** stubs/GameServer.java（ゲームサーバーのスタンドイン）を別プロセスで立てる */
public class StandIn {
	public static final int Port = 18080;

	public static Process startServer(File folder) throws IOException, InterruptedException {
		// The source path is relative to the working directory; inheritIO sends the server's
		// output to the test's console.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/GameServer.java", folder.getPath(), String.valueOf(Port)).inheritIO().start();
		// Up to 200 tries, 50 ms apart, about 10 s in all; on giving up, the process is destroyed
		// before throwing.
		for (int i = 0; i < 200; i++) {
			// Opening and closing a connection is the readiness probe.
			try (Socket socket = new Socket("127.0.0.1", Port)) {
				return process;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		process.destroy();
		throw new IOException("GameServer did not start");
	}

	/** 止めて、ポートが空くまで待つ */
	public static void stop(Process process) throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
