// The response server's stand-in: it stands in for the server that the client talks to, which
// can't be had here. Written from the client's code and its protocol alone.
// Start: java stubs/ResponseServer.java PASSCODE [ANNOUNCE_ADDRESS]   (default 127.0.0.1)
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;

public class ResponseServer {

    static final int PORT = 3100;
    static final String[] CHANNELS = {"A", "B", "C"};

    static KeyPair keys;
    static String passcode;
    // チャンネルごとの回答: nickname, user@host, choice, message
    static final List<List<String[]>> answers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        passcode = args[0].length() > 8 ? args[0].substring(0, 8) : args[0];
        InetAddress announceAddress = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(512);
        keys = generator.generateKeyPair();
        for (int c = 0; c < CHANNELS.length; c++) {
            answers.add(new ArrayList<>());
            final int channel = c;
            final ServerSocket server = new ServerSocket(PORT + c);
            new Thread(() -> {
                while (true) {
                    try (Socket socket = server.accept()) {
                        answer(socket, channel);
                    } catch (Exception ex) {
                        System.err.println("channel " + CHANNELS[channel] + ": " + ex);
                    }
                }
            }).start();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(3080), 0);
        http.createContext("/index.html", exchange -> {
            byte[] page = page().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        http.start();
        System.out.println("announcing to " + announceAddress.getHostAddress() + ", page on http://127.0.0.1:3080/index.html");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true); // 放送アドレスにも送れるように
            while (true) {
                for (int c = 0; c < CHANNELS.length; c++) {
                    byte[] data = announcement(c);
                    socket.send(new DatagramPacket(data, data.length, announceAddress, PORT + c));
                }
                Thread.sleep(1000);
            }
        }
    }

    // 告知: n, テキスト, m, モジュラス, e, 指数
    static byte[] announcement(int channel) {
        int count;
        synchronized (answers) {
            count = answers.get(channel).size();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        String text = "Channel " + CHANNELS[channel] + ": " + count + " answers so far. Choose 0-9 and submit.";
        for (byte[] part : new byte[][] {text.getBytes(StandardCharsets.UTF_8),
                key.getModulus().toByteArray(), key.getPublicExponent().toByteArray()}) {
            out.write(part.length);
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static void answer(Socket socket, int channel) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Map<String, String> fields = new HashMap<>();
        String line;
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            int eq = line.indexOf('=');
            if (eq > 0) fields.put(line.substring(0, eq), line.substring(eq + 1));
        }
        Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        if (!passcode.equals(decrypt(fields.get("passcode")))) {
            writer.write("Wrong passcode.\r\n");
        } else {
            String[] answer = {fields.getOrDefault("nickname", ""),
                    decrypt(fields.get("userid")) + "@" + decrypt(fields.get("hostname")),
                    fields.getOrDefault("choice", ""), fields.getOrDefault("message", "")};
            synchronized (answers) {
                answers.get(channel).add(answer);
            }
            writer.write("Recorded " + answer[0] + "'s choice " + answer[2] + " on channel " + CHANNELS[channel] + ".\r\n");
        }
        writer.flush();
    }

    // 鍵のない時のクライアントは平文を送る
    static String decrypt(String hex) {
        if (hex == null) return "";
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] data = new BigInteger("01" + hex, 16).toByteArray();
            return new String(cipher.doFinal(data, 1, data.length - 1));
        } catch (Exception ex) {
            return hex;
        }
    }

    static String page() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Answers</title></head><body>");
        synchronized (answers) {
            for (int c = 0; c < CHANNELS.length; c++) {
                int[] counts = new int[10];
                StringBuilder rows = new StringBuilder();
                for (String[] answer : answers.get(c)) {
                    if (answer[2].matches("[0-9]")) counts[answer[2].charAt(0) - '0']++;
                    rows.append("<tr>");
                    for (String cell : answer) rows.append("<td>").append(escape(cell)).append("</td>");
                    rows.append("</tr>");
                }
                html.append("<h2>Channel ").append(CHANNELS[c]).append("</h2><table border=\"1\"><tr>");
                for (int n = 0; n < 10; n++) html.append("<th>").append(n).append("</th>");
                html.append("</tr><tr>");
                for (int n = 0; n < 10; n++) html.append("<td>").append(counts[n]).append("</td>");
                html.append("</tr></table><table border=\"1\"><tr><th>nickname</th><th>user@host</th><th>choice</th><th>message</th></tr>")
                        .append(rows).append("</table>");
            }
        }
        return html.append("</body></html>").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
