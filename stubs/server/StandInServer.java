// Stand-in for the maker's servers (route codes and downloads), which cannot be had here: one small HTTPS
// server on this machine. Its names reach it through the hosts file that stubs/server/with-server writes for
// the JVM; no URL of the program changes. What it answers comes from its folder: codes.txt and the route zips.
//
//   java StandInServer.java <keystore.p12> <password> <codes.txt> <folder of route zips>
//
// code.php?code=X   a JSON array with the route of code X (Code, Prop, Name, Lien, Desc, Desclong, Date, Size),
//                   or an empty array for a code it does not know
// routes/<zip>      the route zip itself

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static Path codes;
    static Path zips;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        codes = Paths.get(args[2]);
        zips = Paths.get(args[3]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/code.php", StandInServer::code);
        server.createContext("/routes/", StandInServer::route);
        server.start();
        System.out.println("stand-in server ready");
    }

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The line of codes.txt for this code: Code;Prop;Name;Date;Desc;Desclong. */
    static void code(HttpExchange x) throws IOException {
        String code = query(x).getOrDefault("code", "");
        String answer = "[]";
        for (String line : Files.readAllLines(codes, StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (line.startsWith("#") || f.length < 6 || !f[0].equalsIgnoreCase(code)) continue;
            Path zip = zips.resolve(f[2] + ".zip");
            if (!Files.exists(zip)) break;
            String link = "https://www.codeserver.example/routes/" + f[2].replace(" ", "%20") + ".zip";
            answer = "[{\"Code\":" + json(f[0]) + ",\"Prop\":" + json(f[1]) + ",\"Name\":" + json(f[2]) + ",\"Lien\":" + json(link)
                    + ",\"Desc\":" + json(f[4]) + ",\"Desclong\":" + json(f[5]) + ",\"Date\":" + json(f[3]) + ",\"Size\":" + Files.size(zip) + "}]";
            break;
        }
        send(x, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    static void route(HttpExchange x) throws IOException {
        Path zip = zips.resolve(x.getRequestURI().getPath().substring("/routes/".length())).normalize();
        if (!zip.startsWith(zips) || !Files.isRegularFile(zip)) send(x, 404, "text/plain", new byte[0]);
        else send(x, 200, "application/zip", Files.readAllBytes(zip));
    }
}
