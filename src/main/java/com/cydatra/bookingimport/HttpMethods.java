/*
 * Sends authenticated GET and POST requests to an organization's base URL through one shared HTTP
 * client, returning the raw response, or null when sending throws a caught exception. Both paths
 * add a "lang" parameter taken from the shared message collector's language, pass through a
 * counter-based rate limiter, and on a missing or non-200 response append failure text to the
 * collector instead of throwing. GET puts its map into the query string; POST sends it as a form
 * body built by ofData. Callers check the returned status themselves.
 */
package com.cydatra.bookingimport;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

/**
 * A class which facilitates HTTP <b>GET</b> and <b>POST</b> requests
 */
public final class HttpMethods {

    /**
     * Number of requests that may go out before maybeDelayRequest starts sleeping.
     */
    public static final int BURST_FIRE = 100;
    /**
     * Amount the counter drops after each sleep, which is how many requests pass between sleeps.
     */
    public static final int THROTTLE = 10;
    /**
     * Sleep length in milliseconds.
     */
    public static final int WAIT = 1000;
    private static final Error error = Error.getInstance();
    private final HttpClient client;
    private static HttpMethods instance;
    /**
     * Counts requests sent so far, lowered only by maybeDelayRequest.
     */
    private int requestCounter;

    /**
     * Singleton
     *
     */
    private HttpMethods() {
        requestCounter = 0;
        client = HttpClient
                .newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .proxy(ProxySelector.getDefault())
                .build();
    }

    /**
     * Singleton
     *
     */
    public static HttpMethods getInstance() {
        if (instance == null)
            instance = new HttpMethods();
        return instance;
    }

    public HttpResponse<String> get(Organization organization, String endpoint, HashMap<String, String> data) {
        var parameter = new StringBuilder();

        // A null map returns null at once, with no request and no error text.
        if (data == null)
            return null;

        // Writes into the caller's map, replacing any existing "lang" entry.
        data.put("lang", error.getLanguage().abbreviation());
        parameter.append("?");
        data.forEach((key, value) -> {
            parameter.append(URLEncoder.encode(key, StandardCharsets.UTF_8));
            parameter.append("=");
            parameter.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            // With more than one entry an "&" follows every pair, including the last, so a map
            // holding limit and lang yields "?limit=99999&lang=en&" in HashMap order; with only
            // lang it yields "?lang=en".
            if (data.size() > 1)
                parameter.append("&");
        });

        return get(organization, endpoint + parameter);
    }

    private HttpResponse<String> get(Organization organization, String endpoint) {
        HttpResponse<String> response = null;
        HttpRequest request;

        maybeDelayRequest();

        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(organization.getUrl() + endpoint))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .header("Authorization", organization.getAuthorization())
                    .GET()
                    .build();

            // Counted before sending, so a send that throws still counts toward the rate limit.
            requestCounter++;
            response = client.send(request, HttpResponse.BodyHandlers.ofString());

        } catch (IllegalStateException | IOException | InterruptedException e) {
            // In Full mode the exception text is appended to the message; in Brief mode it is left
            // out.
            final String ex = error.getMode().equals(Error.Mode.Full) ? e.toString() : "";
            error.appendLine(new Error.Message("Error: Organisation not found. " + ex,
                    "Fehler: Organisation nicht gefunden. " + ex));
        } finally {
            // The finally block also runs after a caught exception, so in Full mode a failed send
            // records both the not-found line and the failure line.
            if (response == null || response.statusCode() != 200){
                if (error.getMode().equals(Error.Mode.Full))
                    error.appendLine(new Error.Message("GET request failed!",
                            "GET Anfrage fehlgeschlagen!"));
                if (response != null)
                    printResponse(response);
            }
        }
        // Non-200 responses are still returned; only a thrown send gives null.
        return response;
    }

    public HttpResponse<String> post(Organization organization, String endpoint, HashMap<String, String> data) {
        HttpResponse<String> response = null;
        HttpRequest request;

        // Unlike get, a null map is not checked, so put throws NullPointerException.
        data.put("lang", error.getLanguage().abbreviation());

        maybeDelayRequest();

        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(organization.getUrl() + endpoint))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Authorization", organization.getAuthorization())
                    .POST(ofData(data))
                    .build();

            requestCounter++;
            response = client.send(request, HttpResponse.BodyHandlers.ofString());

        } catch (IllegalStateException | IOException | InterruptedException e) {
            final String ex = error.getMode().equals(Error.Mode.Full) ? e.toString() : "";
            error.appendLine(new Error.Message("Error: Organisation not found. " + ex,
                    "Fehler: Organisation nicht gefunden. " + ex));
        } finally {
            if (response == null || response.statusCode() != 200){
                if (error.getMode().equals(Error.Mode.Full))
                    error.appendLine(new Error.Message("POST request failed!",
                            "POST Anfrage fehlgeschlagen!"));
                if (response != null)
                    printResponse(response);
            }
        }

        return response;
    }

    /**
     * Turns the <b>data</b> {@link HashMap} into a {@link HttpRequest.BodyPublisher}
     *
     * @param data {@link HashMap} containing the data of the request
     */
    public HttpRequest.BodyPublisher ofData(HashMap<String, String> data) {
        // An "&" is added only before a later pair, so there is no trailing separator: a map
        // holding code=chf and lang=en gives "code=chf&lang=en" in HashMap order, with spaces
        // encoded as "+".
        var dataStr = new StringBuilder();

        data.forEach((key, value) -> {
            if (dataStr.length() > 0)
                dataStr.append("&");
            dataStr.append(URLEncoder.encode(key, StandardCharsets.UTF_8));
            dataStr.append("=");
            dataStr.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        });

        return HttpRequest.BodyPublishers.ofString(dataStr.toString());
    }

    private void printResponse(HttpResponse<String> response) {
        // Status and body are recorded verbatim in the selected language.
        error.appendLine(new Error.Message("Status: " + response.statusCode(), "Status: " + response.statusCode()));
        error.appendLine(new Error.Message("Message: " + response.body(), "Nachricht: " + response.body()));
    }

    /**
     * Maybe sleep a certain amount of time to not exceed the rate limit.
     *
     * <p>The rate-limiting policy is as follows:</p>
     *
     * <p>• Maximum of 100 requests can be sent without any delay</p>
     * <p>• All remaining requests will be capped at the floor of 10 requests per second</p>
     */
    private void maybeDelayRequest() {
        // Once 100 requests are counted, each call sleeps one second and lowers the counter to 90;
        // the next nine sends raise it back to 100, so after the burst there is one sleep per ten
        // requests.
        if (requestCounter >= BURST_FIRE) {
            try {
                Thread.sleep(WAIT);
                requestCounter -= THROTTLE;
            } catch (InterruptedException e) {
                // Interruption during the sleep escapes get or post as an unchecked exception,
                // unlike an interrupted send, which is caught.
                throw new RuntimeException(e);
            }
        }
    }

}
