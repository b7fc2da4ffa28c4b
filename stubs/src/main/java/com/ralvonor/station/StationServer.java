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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the station's web server, which can't be had here: serves the files of a folder
 * (plist, page, logos, stream) over HTTPS on port 443 and HTTP on port 80 of this machine. The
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
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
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
