// Stand-in for the Oazis server (updates, recon records, feedback, access codes), which can't be
// had here. It serves the files of a folder (istoriya-versiy.json, apk files), stores every POST
// in a file of its own under <folder>/posts, and refuses every access code.
// Start: java stubs/ru/valrevia/server/Server.java <folder> [port]
package ru.valrevia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public final class Server {
    private final HttpServer http;
    private final Path papka;
    private final AtomicInteger nomer = new AtomicInteger();

    public Server(Path papka, int port) throws IOException {
        this.papka = papka;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::otvetit);
    }

    /** The address to put into the app's "server" setting. */
    public String adres() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public Server start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** Where the posts are stored, one file each: 1-razvedka.json, 2-obratnaya-svyaz.json, … */
    public Path posts() {
        return papka.resolve("posts");
    }

    private void otvetit(HttpExchange ex) throws IOException {
        String imya = ex.getRequestURI().getPath().replaceAll("^/+", "");
        if (ex.getRequestMethod().equals("POST")) {
            byte[] telo = ex.getRequestBody().readAllBytes();
            Files.createDirectories(posts());
            Files.write(posts().resolve(nomer.incrementAndGet() + "-" + imya.replace('/', '_') + ".json"), telo);
            String otvet = imya.equals("kod")
                ? "{\"ok\":false,\"tekst\":\"Код не подошёл\"}"
                : "{\"ok\":true}";
            poslat(ex, 200, otvet.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path fayl = papka.resolve(imya).normalize();
        if (imya.isEmpty() || !fayl.startsWith(papka) || !Files.isRegularFile(fayl)) {
            poslat(ex, 404, "нет такого файла".getBytes(StandardCharsets.UTF_8));
            return;
        }
        poslat(ex, 200, Files.readAllBytes(fayl));
    }

    private static void poslat(HttpExchange ex, int kod, byte[] telo) throws IOException {
        ex.sendResponseHeaders(kod, telo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(telo);
        }
    }

    public static void main(String[] args) throws IOException {
        Path papka = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Server s = new Server(papka, args.length > 1 ? Integer.parseInt(args[1]) : 8080).start();
        System.out.println("Сервер-заглушка Оазиса: " + s.adres() + " (папка " + papka + ")");
    }
}
