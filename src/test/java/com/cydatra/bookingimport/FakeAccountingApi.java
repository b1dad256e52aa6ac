/*
 * Serves canned JSON for the accounting API's account, person, currency and journal paths from an
 * HTTP server on a free localhost port, and records what the importer sends. Each request is
 * counted, its form body decoded, and a reply chosen by path. Unknown paths get 404, and known
 * ones get 401 unless the Basic credentials are KEY with an empty password. Created currency codes
 * and accepted journal forms are kept in public lists that the tests read and clear.
 */
package com.cydatra.bookingimport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A recording HTTP server on localhost in the place of the accounting API. Accounts: 1020 has
 * the id 1, 3200 the id 2, 6840 the id 3; the person C-1001 has the id 7; it holds CHF (id 1).
 */
public final class FakeAccountingApi implements AutoCloseable {
    public static final String KEY = "test-key";
    /** Form data of each journal entry received */
    public final List<Map<String, String>> entries = new ArrayList<>();
    /**
     * Codes in creation order; the currency list returns the one at index i with id 10 + i.
     */
    public final List<String> createdCurrencies = new ArrayList<>();
    /**
     * Counts every request, refused ones included.
     */
    public int requests;
    /** When set, every journal entry is refused with this message */
    public String journalError;
    private final HttpServer server;

    public FakeAccountingApi() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Each entry as "debitId>creditId amount date" */
    public List<String> booked() {
        return entries.stream().map(e -> e.get("debitId") + ">" + e.get("creditId") + " " + e.get("amount") + " " + e.get("dateAdded")).toList();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        final var form = new HashMap<String, String>();
        // Values are URL-decoded, keys are not; a pair without "=" is dropped, and the limit 2
        // keeps any "=" inside a value.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            final var kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        final var currencies = new StringBuilder("{\"id\":1,\"code\":\"CHF\",\"rate\":1}");
        for (int i = 0; i < createdCurrencies.size(); i++)
            currencies.append(",{\"id\":").append(10 + i).append(",\"code\":\"").append(createdCurrencies.get(i)).append("\",\"rate\":1}");

        String body = switch (exchange.getRequestURI().getPath()) {
            case "/api/v1/account/list.json" -> "{\"success\":true,\"data\":[{\"id\":1,\"number\":\"1020\"},{\"id\":2,\"number\":\"3200\"},{\"id\":3,\"number\":\"6840\"}]}";
            case "/api/v1/person/list.json" -> "{\"success\":true,\"data\":[{\"id\":7,\"nr\":\"C-1001\"}]}";
            case "/api/v1/currency/list.json" -> "{\"success\":true,\"data\":[" + currencies + "]}";
            case "/api/v1/currency/create.json" -> {
                createdCurrencies.add(form.get("code"));
                // 9 + size gives 10 for the first code, the same id the currency list then reports
                // for index 0.
                yield "{\"success\":true,\"insertId\":" + (9 + createdCurrencies.size()) + "}";
            }
            case "/api/v1/journal/create.json" -> {
                // A refused entry is not recorded.
                if (journalError != null)
                    yield "{\"success\":false,\"errors\":[{\"field\":\"amount\",\"message\":\"" + journalError + "\"}]}";
                entries.add(form);
                yield "{\"success\":true,\"insertId\":" + entries.size() + "}";
            }
            default -> null;
        };
        final String authorization = "Basic " + Base64.getEncoder().encodeToString((KEY + ":").getBytes());
        // An unknown path gets 404 before the key is checked.
        final int status = body == null ? 404 : authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
        // Any reply other than 200 carries only {"success":false}.
        final byte[] bytes = (status == 200 ? body : "{\"success\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
