// Stand-in for the app's server, which can't be had here. Args: PORT (0: any) and DIR, where it keeps
// its files; it prints its base URL, http://127.0.0.1:PORT/stikmap/.
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.file.StandardOpenOption.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class StikmapServer {
    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]), stickers = dir.resolve("stickers.jsonl");
        Files.createDirectories(dir.resolve("uploads"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/stikmap/", exchange -> {
            // In ISO-8859-1 a char is a byte: bodies and files pass as text.
            String path = exchange.getRequestURI().getPath().substring(9);
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            try {
                String answer = switch (path) {
                    case "upload_image.php" -> upload(dir, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    case "add_sticker.php" -> {
                        // One sticker a line; JSON holds no raw line break.
                        Files.writeString(stickers, body.replaceAll("[\r\n]", " ") + "\n", ISO_8859_1, CREATE, APPEND);
                        yield "{}";
                    }
                    case "get_stickers.php" -> "[" + String.join(",", Files.exists(stickers) ? Files.readAllLines(stickers, ISO_8859_1) : List.of()) + "]";
                    default -> new String(Files.readAllBytes(dir.resolve(path)), ISO_8859_1);
                };
                exchange.sendResponseHeaders(200, answer.length());
                exchange.getResponseBody().write(answer.getBytes(ISO_8859_1));
            } catch (IOException e) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/stikmap/");
    }

    /** Stores the part "image" and its 100x100 thumbnail; answers their paths. */
    static String upload(Path dir, String contentType, String body) throws IOException {
        int part = body.indexOf("name=\"image\""), start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n--" + contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), start);
        byte[] data = part < 0 ? new byte[0] : body.substring(start, end).getBytes(ISO_8859_1);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data)), thumb = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        if (image == null) return "{\"error\":\"Aucune image lisible dans l'envoi\"}";
        String id = UUID.randomUUID().toString(), imagePath = "uploads/" + id, thumbPath = imagePath + ".thumb.png";
        Files.write(dir.resolve(imagePath), data);
        thumb.createGraphics().drawImage(image, 0, 0, 100, 100, null);
        ImageIO.write(thumb, "png", dir.resolve(thumbPath).toFile());
        return "{\"imagePath\":\"" + imagePath + "\",\"thumbPath\":\"" + thumbPath + "\"}";
    }
}
