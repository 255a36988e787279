// Stand-in for the server behind https://app-portal.example/notificaciones/registrarToken.php,
// which can't be had here: an HTTPS server on 127.0.0.1:443 (stubs/hosts points app-portal.example
// at it) that takes the POST's form fields Token, sistema and dni and keeps the token registered
// for that dni and sistema. Its certificate is the key store that the build makes
// (javax.net.ssl.keyStore).
package notificaciones;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegistrarToken {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public RegistrarToken() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/notificaciones/registrarToken.php", this::registrar);
        server.start();
    }

    private void registrar(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String token = fields.get("Token");
        boolean valid = "POST".equals(exchange.getRequestMethod()) && token != null && fields.containsKey("sistema") && fields.containsKey("dni");
        if (valid) {
            tokens.put(fields.get("sistema") + "/" + fields.get("dni"), token);
        }
        byte[] answer = (valid ? "Token registrado" : "Faltan datos").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(valid ? 200 : 400, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public String token(String sistema, String dni) {
        return tokens.get(sistema + "/" + dni);
    }

    public void stop() {
        server.stop(0);
    }
}
