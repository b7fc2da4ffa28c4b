package com.ralvonor.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the station's web server, which can't be had here: serves the files of a folder
 * (plist, page, logos) over HTTPS on port 443 and HTTP on port 80 of this machine, and a WAV
 * file as a radio's live stream: its sound over and over until the listener leaves. The
 * JVM that runs the app resolves the station's host here through -Djdk.net.hosts.file, and trusts
 * the throwaway certificate that this server makes through -Djavax.net.ssl.trustStore.
 */
public class StationServer {
    private final Path root;
    private final HttpServer http;
    private final HttpsServer https;

    public StationServer(Path root) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", this::serve);
        https.createContext("/", this::serve);
        ExecutorService listeners = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(listeners);
        https.setExecutor(listeners);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        if (file.toString().endsWith(".wav")) {
            stream(exchange, body);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The header of a 44-byte-header WAV, with no end to its sizes, then its sound in a loop. */
    private static void stream(HttpExchange exchange, byte[] wav) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] header = Arrays.copyOf(wav, 44);
            Arrays.fill(header, 4, 8, (byte) 0xFF);
            Arrays.fill(header, 40, 44, (byte) 0xFF);
            out.write(header);
            while (true) {
                out.write(wav, 44, wav.length - 44);
            }
        } catch (IOException listenerLeft) {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".wav")) return "audio/wav";
        return "text/xml; charset=utf-8";
    }

    /** Makes the server's key and the trust store that the app's JVM reads, once, with keytool. */
    private static SSLContext sslContext() throws Exception {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        File key = new File(trustStore + ".key");
        if (!new File(trustStore).exists()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            String pass = new String(password);
            File cert = new File(trustStore + ".cer");
            run(keytool, "-genkeypair", "-alias", "station", "-keyalg", "RSA", "-validity", "30",
                    "-dname", "CN=www.station.example", "-ext", "SAN=dns:www.station.example",
                    "-keystore", key.getPath(), "-storepass", pass, "-storetype", "PKCS12");
            run(keytool, "-exportcert", "-alias", "station", "-keystore", key.getPath(),
                    "-storepass", pass, "-file", cert.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "station", "-file", cert.getPath(),
                    "-keystore", trustStore, "-storepass", pass, "-storetype", "PKCS12");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(key)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", command));
        }
    }
}
