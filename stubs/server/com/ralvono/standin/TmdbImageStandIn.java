// Stand-in for TMDB's image server, for runs and tests on this machine; not part of the app.
package com.ralvono.standin;

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

/**
 * Answers /t/p/w{W}_and_h{H}[_suffix]/{file} with a PNG a quarter of W by H, of one solid colour
 * worked out from the file name; anything else is a 404.
 */
final class TmdbImageStandIn implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/t/p/w(\\d{1,4})_and_h(\\d{1,4})[a-z0-9_]*/([^/]+)");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            StandInServer.send(ex, 404, "text/plain", "Not found\n");
            return;
        }
        BufferedImage image = new BufferedImage(Math.max(1, Integer.parseInt(m.group(1)) / 4),
                Math.max(1, Integer.parseInt(m.group(2)) / 4), BufferedImage.TYPE_INT_RGB);
        // A bright colour, so that posters tell apart and show on the app's dark background.
        int rgb = Color.HSBtoRGB((m.group(3).hashCode() & 0xFFFF) / 65536f, 0.6f, 0.9f);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StandInServer.send(ex, 200, "image/png", png.toByteArray());
    }
}
