// Stand-in for the app's server, which can't be had here: sign-in and registration
// (RegisterUserJSON), ebook look-up by security code, the ebooks' page files, and share by mail.
// SMS and mail are printed as lines to its output. JDK only; plain HTTP and TLS on one port,
// the calls (/call) over TLS only.
// Start it from the project's root: java stubs/server/ebookserver/EbookServer.java
package ebookserver;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class EbookServer {
    static final File DIR = new File("stubs/server");
    static final String KEYSTORE_PASSWORD = "stubpass";

    static class User {
        int id;
        String name, mobile, email, code;
        boolean verified;
    }

    private final String host, secret;
    private final PrintStream out;
    private final List<String[]> ebooks = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket serverSocket;
    private SSLSocketFactory sslFactory;

    /** host is "name:port" as in the app's api_url; secret is the app's app_secret. */
    public EbookServer(String host, String secret, PrintStream out) throws IOException {
        this.host = host;
        this.secret = secret;
        this.out = out;
        // security code|albumcode|title|photographer|mobile|width|height|served as S3 (yes/no)
        for (String line : Files.readAllLines(new File(DIR, "ebooks.txt").toPath())) {
            if (!line.isBlank() && !line.startsWith("#")) {
                ebooks.add(line.split("\\|"));
            }
        }
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "localhost.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE"); // the JDK's, whatever provider is installed first
        ssl.init(kmf.getKeyManagers(), null, null);
        sslFactory = ssl.getSocketFactory();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1))));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            int first = in.read();
            if (first < 0) {
                socket.close();
                return;
            }
            InputStream peeked = new ByteArrayInputStream(new byte[]{(byte) first});
            InputStream rest;
            if (first == 0x16) { // a TLS hello
                SSLSocket tls = (SSLSocket) sslFactory.createSocket(socket, peeked, true);
                tls.setUseClientMode(false);
                socket = tls;
                rest = tls.getInputStream();
            } else {
                rest = new SequenceInputStream(peeked, in);
            }
            try (Socket s = socket) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(rest, StandardCharsets.UTF_8));
                String requestLine = reader.readLine();
                for (String header = reader.readLine(); header != null && !header.isEmpty(); header = reader.readLine()) {
                }
                String target = requestLine == null ? "/" : requestLine.split(" ")[1];
                String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
                Map<String, String> query = parseQuery(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
                OutputStream os = s.getOutputStream();
                if (path.equals("/call")) { // the calls carry the app's secret and users' passwords: TLS only
                    String answer = first == 0x16 ? call(query) : refuse("Calls need https");
                    respond(os, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
                } else {
                    File file = pageFile(path);
                    if (file == null) {
                        respond(os, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    } else {
                        respond(os, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
                    }
                }
            }
        } catch (SocketException closed) {
        } catch (IOException e) {
            e.printStackTrace(out);
        }
    }

    /** /ebooks/<albumcode>/<file> and /s3/<albumcode>/<file>: a page file of a sample ebook. */
    private File pageFile(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !(parts[1].equals("ebooks") || parts[1].equals("s3"))) {
            return null;
        }
        File base = new File(DIR, "ebooks").getCanonicalFile();
        File file = new File(new File(base, parts[2]), parts[3]).getCanonicalFile();
        return file.getPath().startsWith(base.getPath() + File.separator) && file.isFile() ? file : null;
    }

    private static void respond(OutputStream os, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        os.write(head.getBytes(StandardCharsets.US_ASCII));
        os.write(body);
        os.flush();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    synchronized String call(Map<String, String> q) {
        if (!secret.equals(q.get("callFrom"))) {
            return refuse("Unknown caller");
        }
        String method = q.getOrDefault("CallMethod", "");
        if (method.equals("RegisterUserJSON")) {
            switch (q.getOrDefault("Operation", "")) {
                case "0": return register(q.get("strName"), q.get("strMobileNo"), q.get("strEmailId"));
                case "1": return verify(q.get("strVCode"));
                case "2": return login(q.get("strMobileNo"), q.get("strPass"));
                default: return refuse("Unknown operation");
            }
        } else if (method.equals("shareEbook")) {
            String[] ebook = find(1, q.get("code"));
            if (ebook == null) {
                return refuse("Ebook not found");
            }
            out.println("MAIL to " + q.get("mail") + ": ebook '" + ebook[2] + "', security code " + ebook[0]);
            return "{\"status\":1}";
        } else if (method.isEmpty() && q.containsKey("securitycodePar")) {
            String[] ebook = find(0, q.get("securitycodePar"));
            return ebook == null ? refuse("Invalid security code") : describe(ebook);
        }
        return refuse("Unknown call");
    }

    private String register(String name, String mobile, String email) {
        if (name == null || name.isEmpty() || mobile == null || mobile.isEmpty() || email == null || email.isEmpty()) {
            return refuse("Name, mobile no and email are needed");
        }
        for (User u : users) {
            if (u.mobile.equals(mobile)) {
                return refuse("Mobile no already registered");
            }
        }
        User u = new User();
        u.id = users.size() + 1;
        u.name = name;
        u.mobile = mobile;
        u.email = email;
        u.code = String.format("%06d", random.nextInt(1000000));
        users.add(u);
        out.println("SMS to " + mobile + " and MAIL to " + email + ": your verification code is " + u.code
                + "; it is your password too");
        return "{\"status\":1}";
    }

    private String verify(String code) {
        for (User u : users) {
            if (!u.verified && u.code.equals(code)) {
                u.verified = true;
                return "{\"status\":1,\"Id\":" + u.id + "}";
            }
        }
        return refuse("Invalid verification code");
    }

    private String login(String mobile, String pass) {
        for (User u : users) {
            if (u.verified && u.mobile.equals(mobile) && u.code.equals(pass)) {
                return "{\"status\":1,\"Id\":" + u.id + "}";
            }
        }
        return refuse("Invalid mobile no or password");
    }

    private String[] find(int column, String value) {
        for (String[] ebook : ebooks) {
            if (ebook[column].equals(value)) {
                return ebook;
            }
        }
        return null;
    }

    /** The look-up answer; pages in download order: 1.jpg ... (images-2).jpg, front.jpg, back.jpg. */
    private String describe(String[] e) {
        String[] pages = new File(new File(DIR, "ebooks"), e[1]).list((d, n) -> n.endsWith(".jpg"));
        int images = pages == null ? 0 : pages.length;
        StringBuilder sb = new StringBuilder("{\"status\":1");
        String[] names = {"albumcode", "albumtitle", "pname", "pmobile", "width", "height"};
        for (int i = 0; i < names.length; i++) {
            sb.append(",\"").append(names[i]).append("\":").append(quote(e[i + 1]));
        }
        sb.append(",\"images\":\"").append(images).append("\",\"ebookURL\":").append(quote("http://" + host + "/ebooks/"));
        if (e[7].equals("yes")) {
            List<String> files = new ArrayList<>(), urls = new ArrayList<>();
            for (int i = 1; i <= images; i++) {
                String file = i == images - 1 ? "front.jpg" : i == images ? "back.jpg" : i + ".jpg";
                files.add(quote(file));
                urls.add(quote("http://" + host + "/s3/" + e[1] + "/" + file));
            }
            sb.append(",\"IsAmazonS3\":true,\"strFiles\":").append(files).append(",\"strS3Files\":").append(urls)
                    .append(",\"strS3ThumbFiles\":").append(urls);
        }
        return sb.append('}').toString();
    }

    private static String refuse(String error) {
        return "{\"status\":0,\"error\":" + quote(error) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Reads api_url and app_secret from the app's strings, so both sides agree. */
    public static String appString(String name) throws IOException {
        String xml = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws Exception {
        EbookServer server = new EbookServer(appString("api_url"), appString("app_secret"), System.out);
        server.start();
        System.out.println("Stand-in server on " + server.host);
        Thread.currentThread().join();
    }
}
