// Stand-in for the Tor Project's check service, for runs and tests on this machine; not part of
// the app.
package com.ralvono.standin;

import com.sun.net.httpserver.*;
import java.io.IOException;

/** IsTor is true when the peer is 127.0.0.2, where a local SOCKS5 proxy (microsocks -b 127.0.0.2) connects from. */
final class TorCheckStandIn implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        StandInServer.send(ex, 200, "application/json", StandInServer.JSON.createObjectNode()
                .put("IsTor", ip.equals("127.0.0.2")).put("IP", ip).toString());
    }
}
