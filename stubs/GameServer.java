/*
 * 【スタンドイン】ゲームサーバーとライセンス（購入確認）サーバーの代わり。製品のサーバーではない。
 * このマシン（127.0.0.1）だけで受け、指定したフォルダのファイルと *.pack（zip）の中身を配る。
 *   POST /get.cgi   mode=get&file=F&offset=N → F の N バイト目以降（フォルダのファイル、なければ *.pack の項目、なければ 404）
 *   GET  /auth.cgi  → pay=0（購入確認は常に未購入と答える）
 * 起動: java stubs/GameServer.java <folder> [port]   （port の既定は 18080）
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GameServer {
	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/get.cgi", exchange -> get(exchange, folder));
		server.createContext("/auth.cgi", exchange -> send(exchange, 200, "pay=0\n".getBytes(StandardCharsets.UTF_8)));
		server.start();
		System.out.println("GameServer: " + folder + " on 127.0.0.1:" + port);
	}

	private static void get(HttpExchange exchange, File folder) throws IOException {
		Map<String, String> params = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String name = params.getOrDefault("file", "");
		long offset = params.containsKey("offset") ? Long.parseLong(params.get("offset")) : 0;
		byte[] data = find(folder, name);
		System.out.println("GameServer: get " + name + " from " + offset + (data == null ? " (not found)" : ""));
		if (data == null) {
			send(exchange, 404, new byte[0]);
			return;
		}
		int from = (int) Math.min(offset, data.length);
		send(exchange, 200, Arrays.copyOfRange(data, from, data.length));
	}

	/** フォルダのファイル、なければ *.pack の中の同じ名前の項目 */
	private static byte[] find(File folder, String name) throws IOException {
		File file = new File(folder, name).getCanonicalFile();
		if (file.toPath().startsWith(folder.toPath()) && file.isFile()) {
			return Files.readAllBytes(file.toPath());
		}
		File[] packs = folder.listFiles((dir, n) -> n.endsWith(".pack"));
		if (packs != null) {
			for (File pack : packs) {
				try (ZipFile zip = new ZipFile(pack)) {
					ZipEntry entry = zip.getEntry(name);
					if (entry != null) {
						try (InputStream in = zip.getInputStream(entry)) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							in.transferTo(out);
							return out.toByteArray();
						}
					}
				}
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
		// 長さ 0 は -1 で送る（0 はチャンク転送になり Content-Length が付かない）
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
