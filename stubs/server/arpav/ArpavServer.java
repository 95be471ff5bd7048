// Stand-in for ARPA Veneto's web server (www.arpa.veneto.it), out of reach here: a small HTTP
// server on loopback, run in the same JVM as the app, which reaches it as its HTTP proxy. It
// answers the radar frames and forecast maps with a generated image of one solid colour: red by
// station or map set, green by range, blue by frame. Anything else gets 404.
package arpav;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class ArpavServer {
    private static final Pattern PATHS = Pattern.compile(
            "/previsioni/(radar_(teolo|concordia)/[1-6]_(BASE|250)\\.jpg|it/images/map_MV_[0-6]\\.png)");

    /** Starts the server on a free loopback port and sets the JVM's HTTP proxy to it. */
    public static HttpServer startAsProxy() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            int status = 404;
            // Only the path is matched, so any host the app names through this proxy gets the same
            // answer, unlike a real proxy, which forwards the request to that host.
            if (PATHS.matcher(path).matches()) {
                BufferedImage image = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(new Color(color(path)));
                g.fillRect(0, 0, 320, 320);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, path.substring(path.length() - 3), out);
                body = out.toByteArray();
                status = 200;
            }
            System.out.println("ARPAV stand-in: " + exchange.getRequestURI() + " " + status);
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        return server;
    }

    /** The colour served for a path such as /previsioni/radar_teolo/3_BASE.jpg, as 0xRRGGBB. */
    public static int color(String path) {
        int red = path.contains("concordia") ? 40 : path.contains("teolo") ? 220 : 130;
        int green = path.contains("_250") ? 200 : path.contains("_BASE") ? 40 : 130;
        int frame = Integer.parseInt(path.replaceFirst("\\D*(\\d).*", "$1"));
        return red << 16 | green << 8 | (20 + 35 * frame);
    }
}
