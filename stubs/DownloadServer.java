/*
 * Stand-in for the download server, which can't be had here. It serves the files of one folder on
 * 127.0.0.1, checks the token and the signature (MD5 of token + nonc + key), answers getFileInfo with
 * the file's length and MD5, and any other path (download) with the asked byte range.
 * java stubs/DownloadServer.java <folder> <port> <token> <key>   (port 0: any free port)
 */
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class DownloadServer {
    private static File sFolder;
    private static String sToken;
    private static String sKey;

    public static void main(String[] args) throws IOException {
        sFolder = new File(args[0]);
        sToken = args[2];
        sKey = args[3];
        ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("DownloadServer on http://127.0.0.1:" + server.getLocalPort() + " serving " + sFolder);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> handle(socket)).start();
        }
    }

    private static void handle(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            int q = request[1].indexOf('?');
            String path = q < 0 ? request[1] : request[1].substring(0, q);
            Map<String, String> query = new HashMap<>();
            for (String pair : (q < 0 ? "" : request[1].substring(q + 1)).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            String param = query.getOrDefault("param", "");
            int start = param.indexOf("filename:\"") + 10;
            String name = start < 10 ? "" : URLDecoder.decode(param.substring(start, param.lastIndexOf('"')), "utf-8");
            File file = new File(sFolder, name);

            int error = 0;
            String why = null;
            if (!sToken.equals(query.get("token"))
                    || !md5((sToken + query.get("nonc") + sKey).getBytes(StandardCharsets.UTF_8)).equals(query.get("signature"))) {
                error = 401;
                why = "wrong token or signature";
            } else if (name.isEmpty() || !file.isFile()) {
                error = 404;
                why = "no such file: " + name;
            }

            OutputStream out = socket.getOutputStream();
            if (path.equals("/download/getFileInfo")) {
                String json = error != 0 ? "{\"errorCode\":" + error + ",\"errorMsg\":\"" + why + "\"}"
                        : "{\"errorCode\":200,\"ret\":{\"length\":" + file.length()
                        + ",\"md5\":\"" + md5(Files.readAllBytes(file.toPath())) + "\"}}";
                respond(out, "200 OK", json.getBytes(StandardCharsets.UTF_8), "");
            } else if (error != 0) {
                respond(out, error + " Refused", why.getBytes(), "");
            } else {
                byte[] bytes = Files.readAllBytes(file.toPath());
                long begin = 0;
                long end = bytes.length - 1;
                if (range != null && range.startsWith("bytes=")) {
                    String[] ends = range.substring(6).split("-", -1);
                    begin = Long.parseLong(ends[0]);
                    if (!ends[1].isEmpty()) {
                        end = Math.min(end, Long.parseLong(ends[1]));
                    }
                }
                if (begin > end) {
                    respond(out, "416 Range Not Satisfiable", new byte[0], "");
                } else {
                    byte[] part = java.util.Arrays.copyOfRange(bytes, (int) begin, (int) end + 1);
                    respond(out, "206 Partial Content", part,
                            "Content-Range: bytes " + begin + "-" + end + "/" + bytes.length + "\r\n");
                }
            }
        } catch (Exception e) {
            System.err.println("DownloadServer: " + e);
        }
    }

    private static void respond(OutputStream out, String status, byte[] body, String headers) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
                + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
