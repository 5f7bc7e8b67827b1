// Stand-in for the maker's servers (route codes and downloads, the games' survey, derby and upload servers, the
// app's store page), which cannot be had here: one small HTTPS server on this machine. Their names reach it
// through the hosts file that stubs/server/with-server writes for the JVM; no URL of the program changes. What
// it answers comes from its folders: codes.txt and the route zips, and the store of what the games sent.
//
//   java StandInServer.java <keystore.p12> <password> <codes.txt> <folder of route zips> <store folder>
//
// code.php?code=X            a JSON array with the route of code X (Code, Prop, Name, Lien, Desc, Desclong,
//                            Date, Size), or an empty array for a code it does not know
// routes/<zip>               the route zip itself
// surveyinsertkb.php, surveychange.php, surveydelete.php, surveylist.php (?prop=&game=[&var=&value=])
//                            add a (prop, game, var, value) row, set the value of the var's rows, drop the
//                            game's rows, list them as [{"Var":…,"Value":…}]: store/survey.txt
// derbychange.php            POST keeps the user record sent (store/derby.json), GET gives the last one back
// uploadfiledirect           POST {"file":name,"text":base64}: saves the file as store/uploads/<name>
// store/apps/details         the app's store page, stating the version written in store/version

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static Path codes;
    static Path zips;
    static Path store;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        codes = Paths.get(args[2]);
        zips = Paths.get(args[3]);
        store = Paths.get(args[4]);
        Files.createDirectories(store.resolve("uploads"));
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
        for (String survey : new String[]{"/surveyinsertkb.php", "/surveychange.php", "/surveydelete.php", "/surveylist.php"})
            server.createContext(survey, StandInServer::survey);
        server.createContext("/derbychange.php", StandInServer::derby);
        server.createContext("/uploadfiledirect", StandInServer::upload);
        server.createContext("/store/apps/details", StandInServer::storepage);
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

    /** One row a line: prop, game, var, value, tab separated. */
    static synchronized void survey(HttpExchange x) throws IOException {
        Map<String, String> q = query(x);
        String prop = q.getOrDefault("prop", ""), game = q.getOrDefault("game", "");
        String var = q.getOrDefault("var", ""), value = q.getOrDefault("value", "");
        Path file = store.resolve("survey.txt");
        List<String> rows = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
        List<String> kept = new ArrayList<>();
        StringBuilder list = new StringBuilder("[");
        String path = x.getRequestURI().getPath();
        boolean changed = false;
        for (String row : rows) {
            String[] f = row.split("\t", -1);
            boolean ofgame = f[0].equals(prop) && f[1].equals(game);
            if (ofgame && path.endsWith("surveydelete.php")) continue;
            if (ofgame && path.endsWith("surveychange.php") && f[2].equals(var)) { row = prop + "\t" + game + "\t" + var + "\t" + value; changed = true; }
            if (ofgame && path.endsWith("surveylist.php"))
                list.append(list.length() > 1 ? "," : "").append("{\"Var\":").append(json(f[2])).append(",\"Value\":").append(json(f[3])).append("}");
            kept.add(row);
        }
        if (path.endsWith("surveyinsertkb.php") || path.endsWith("surveychange.php") && !changed) kept.add(prop + "\t" + game + "\t" + var + "\t" + value);
        Files.write(file, kept, StandardCharsets.UTF_8);
        send(x, 200, "application/json; charset=utf-8", (path.endsWith("surveylist.php") ? list + "]" : "OK").getBytes(StandardCharsets.UTF_8));
    }

    static synchronized void derby(HttpExchange x) throws IOException {
        Path file = store.resolve("derby.json");
        if (x.getRequestMethod().equals("POST")) Files.write(file, x.getRequestBody().readAllBytes());
        send(x, 200, "application/json; charset=utf-8", Files.exists(file) ? Files.readAllBytes(file) : new byte[0]);
    }

    static void upload(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("\"file\"\\s*:\\s*\"([^\"/\\\\]+)\"").matcher(body);
        Matcher text = Pattern.compile("\"text\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!name.find() || !text.find()) { send(x, 400, "text/plain", new byte[0]); return; }
        Files.write(store.resolve("uploads").resolve(name.group(1)), Base64.getDecoder().decode(text.group(1).replace("\\/", "/")));
        send(x, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    static void storepage(HttpExchange x) throws IOException {
        String version = new String(Files.readAllBytes(store.resolve("version")), StandardCharsets.UTF_8).trim();
        String page = "<html><body><div>Current Version</div><span>" + version + "</span></body></html>";
        send(x, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
