// Stands in for the Triton loyalty member API (XML over GET): members kept in memory, sign up (by email or by a
// social id), credential checks, password recovery requests, auth tokens for the loyalty site; the station's
// info is the data file triton-loyalty/station-<siteID>.xml.
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TritonLoyaltyService {
    /** email -> member (MemberID, email, password, gender, zip, dob, optIn, socialID) */
    private final Map<String, Map<String, String>> _members = new ConcurrentHashMap<>();
    private final Map<String, String> _recoverRequests = new ConcurrentHashMap<>();
    private final LocalServer _server;

    private TritonLoyaltyService(LocalServer server) {
        _server = server;
    }

    static void register(LocalServer server) {
        TritonLoyaltyService service = new TritonLoyaltyService(server);
        server.addService(service);
        server.route("/triton-loyalty/", service::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().replaceAll("^/triton-loyalty/|/$", "");
        Map<String, String> q = LocalServer.query(ex.getRequestURI().getRawQuery());
        String email = q.getOrDefault("email", "").toLowerCase();
        Map<String, String> member = _members.get(email);
        switch (method) {
            case "GetStationInfo":
                _server.serveFile(ex, "/triton-loyalty/station-" + q.get("siteID") + ".xml");
                return;
            case "VerifyMemberCredentials":
                if (member == null || !member.get("password").equals(q.get("password"))) {
                    answer(ex, "ErrorMessage", "The email or password is incorrect.");
                } else {
                    answer(ex, "MemberID", member.get("MemberID"));
                }
                return;
            case "CreateMember":
            case "CreateSocialMember":
                if (member != null) {
                    answer(ex, "ErrorMessage", "A member with this email already exists.");
                    return;
                }
                q.put("MemberID", UUID.randomUUID().toString());
                _members.put(email, q);
                answer(ex, "MemberID", q.get("MemberID"));
                return;
            case "LookUpSocialAccount":
                String id = "";
                for (Map<String, String> m : _members.values()) {
                    if (q.get("socialID").equals(m.get("socialID"))) id = m.get("MemberID");
                }
                answer(ex, "MemberID", id);
                return;
            case "RecoverCredentials":
                if (member == null) {
                    answer(ex, "ErrorMessage", "No member with this email.");
                } else {
                    _recoverRequests.put(email, UUID.randomUUID().toString());
                    answer(ex, "Status", "SUCCESS");
                }
                return;
            case "GetAuthToken":
                String token = null;
                for (Map<String, String> m : _members.values()) {
                    if (m.get("MemberID").equals(q.get("memberID"))) m.put("authToken", token = UUID.randomUUID().toString());
                }
                if (token == null) {
                    answer(ex, "ErrorMessage", "No such member.");
                } else {
                    answer(ex, "Status", "SUCCESS", "Message", "loyalty|" + token);
                }
                return;
            default:
                answer(ex, "ErrorMessage", "Unknown method " + method);
        }
    }

    /** The answer's elements: tag, value, tag, value... */
    private static void answer(HttpExchange ex, String... elements) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Response>");
        for (int i = 0; i < elements.length; i += 2) {
            xml.append('<').append(elements[i]).append('>').append(elements[i + 1]).append("</").append(elements[i]).append('>');
        }
        LocalServer.send(ex, 200, "text/xml; charset=utf-8", xml.append("</Response>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
