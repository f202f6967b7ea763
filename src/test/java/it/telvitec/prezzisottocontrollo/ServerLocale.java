package it.telvitec.prezzisottocontrollo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local HTTP server set as the JVM's http proxy, so that the app's requests to any http host
 * stay on this machine: it answers each path with the page set for it, or 404.
 */
class ServerLocale {
    final Map<String, String> pagine = new ConcurrentHashMap<String, String>();
    final AtomicInteger richieste = new AtomicInteger();
    private final HttpServer server;

    ServerLocale() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", scambio -> {
            richieste.incrementAndGet();
            String pagina = pagine.get(scambio.getRequestURI().getPath());
            byte[] corpo = (pagina == null ? "" : pagina).getBytes(StandardCharsets.UTF_8);
            scambio.sendResponseHeaders(pagina == null ? 404 : 200, corpo.length == 0 ? -1 : corpo.length);
            try (OutputStream out = scambio.getResponseBody()) {
                out.write(corpo);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    void chiudi() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
