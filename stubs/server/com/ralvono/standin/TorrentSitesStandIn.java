// Stand-in for the EzTV, Zooqle and ThePirateBay search pages, shaped as the app's scrapers read
// them, for runs and tests on this machine; not part of the app.
package com.ralvono.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.util.*;

/** Serves /eztv, /zooqle and /tpb from a list of torrents, and /status/CODE/... as a failing site. */
final class TorrentSitesStandIn implements HttpHandler {
    private final JsonNode torrents;

    TorrentSitesStandIn(JsonNode torrents) {
        this.torrents = torrents;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String site = path.split("/")[1], rest = path.substring(site.length() + 1), q = StandInServer.query(ex).get("q");
        if (site.equals("status")) {
            int code = Integer.parseInt(rest.split("/")[1]);
            if (code < 200 || code > 599) throw new IllegalArgumentException();
            StandInServer.send(ex, code, "text/plain", "Stand-in site answering " + code + "\n");
            return;
        }
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>" + site + "</title></head><body>");
        if (site.equals("eztv") && rest.startsWith("/search/")) eztv(b, URLDecoder.decode(rest.substring(8), "UTF-8"));
        else if (site.equals("zooqle") && rest.equals("/search")) zooqle(b, q);
        else if (site.equals("tpb") && rest.matches("/s/?")) tpb(b, q);
        else if (!rest.matches("/?")) {
            StandInServer.send(ex, 404, "text/plain", "Not found\n");
            return;
        }
        StandInServer.send(ex, 200, "text/html", b.append("</body></html>\n").toString());
    }

    /** Rows name="hover": icon, name, magnet, size, age, seeds. */
    private void eztv(StringBuilder b, String query) throws IOException {
        b.append("<table>");
        for (JsonNode t : matches("eztv", query))
            row(b, "<tr name=\"hover\">", "<img alt=\"TV\">", "<a>" + text(t, "name") + "</a>",
                    "<a class=\"magnet\" href=\"" + magnet(t) + "\">M</a>", text(t, "size"), text(t, "added"), text(t, "seeds"));
        b.append("</table>");
    }

    /** Rows of the first tbody: number, name, magnet, size, age, seeds; no match, no tbody. */
    private void zooqle(StringBuilder b, String query) throws IOException {
        List<JsonNode> found = matches("zooqle", query);
        b.append(found.isEmpty() ? "<p>No results.</p>" : "<table><tbody>");
        for (int i = 0; i < found.size(); i++) {
            JsonNode t = found.get(i);
            row(b, "<tr>", String.valueOf(i + 1), "<a>" + text(t, "name") + "</a>", "<a title=\"Magnet link\" href=\""
                    + magnet(t) + "\">M</a>", text(t, "size"), text(t, "added"), "<div><div>" + text(t, "seeds") + "</div></div>");
        }
        if (!found.isEmpty()) b.append("</tbody></table>");
    }

    /** Rows: category; name, magnet and "Uploaded MM-dd yyyy, Size ..."; seeds; leechers. */
    private void tpb(StringBuilder b, String query) throws IOException {
        b.append("<div id=\"SearchResults\"><table id=\"searchResult\">"
                + "<thead><tr><th>Type</th><th>Name</th><th>SE</th><th>LE</th></tr></thead><tbody>");
        for (JsonNode t : matches("tpb", query)) {
            String[] day = t.get("added").asText().split("-");
            row(b, "<tr>", "TV", "<div class=\"detName\"><a class=\"detLink\">" + text(t, "name") + "</a></div><a href=\""
                    + magnet(t) + "\">M</a><font class=\"detDesc\">Uploaded " + day[1] + "-" + day[2] + " " + day[0]
                    + ", Size " + text(t, "size") + ", ULed by standin</font>", text(t, "seeds"), "0");
        }
        b.append("</tbody></table></div>");
    }

    private static void row(StringBuilder b, String tr, String... cells) {
        b.append(tr);
        for (String cell : cells) b.append("<td>").append(cell).append("</td>");
        b.append("</tr>");
    }

    /** The site's torrents whose name has every word of the query as a token, ignoring case. */
    private List<JsonNode> matches(String site, String query) {
        List<JsonNode> found = new ArrayList<>();
        Set<String> words = tokens(query == null ? "" : query);
        if (words.isEmpty()) return found;
        for (JsonNode t : torrents)
            if (t.get("site").asText().equals(site) && tokens(t.get("name").asText()).containsAll(words)) found.add(t);
        return found;
    }

    /** "Game.of.Thrones.S07E02" gives game, of, thrones, s07e02. */
    private static Set<String> tokens(String s) {
        Set<String> set = new HashSet<>(Arrays.asList(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        set.remove("");
        return set;
    }

    private static String magnet(JsonNode t) throws IOException {
        return escape("magnet:?xt=urn:btih:" + t.get("hash").asText() + "&dn=" + URLEncoder.encode(t.get("name").asText(), "UTF-8"));
    }

    private static String text(JsonNode t, String field) {
        return escape(t.get(field).asText());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
