package com.cydatra.bookingimport;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class prepares a booking/entry to be added to a different organization
 */
public class Journal {
    private static final HttpMethods http = HttpMethods.getInstance();
    private static final Error error = Error.getInstance();
    private static final Gson gson = new Gson();
    /**
     * Currencies in this list are treated as having a fixed rate, so no rate is sent for them.
     */
    private static final List<String> supportedCurrencies = new ArrayList<>(Arrays.asList(
            "aud",
            "btc",
            "cad",
            "chf",
            "cny",
            "dkk",
            "eur",
            "gbp",
            "inr",
            "jpy",
            "rub",
            "sek",
            "thb",
            "usd"
    ));
    /**
     * Sent as the list page size; a list longer than this is truncated, so later people,
     * currencies or accounts are not found.
     */
    private static final int limit = 99999;
    /**
     * Cached per Journal instance and fetched lazily on first use; a failed fetch leaves null so
     * the next entry retries.
     */
    private JsonArray people;
    private JsonArray currencies;

    /**
     * The constructor of Journal initializes two member variables (people & currencies) to null.
     * <p>
     * These variables are later used to cache data and reduce the number of HTTP requests sent to the Cydatra API.
     */
    public Journal() {
        people = null;
        currencies = null;
    }

    /**
     * Creates an <b>entry</b> in journals as the method name says
     *
     * @param entry        {@link Entry} which includes all required information
     * @param organization {@link Organization} to create the entry in
     */
    public boolean createEntry(Entry entry, Organization organization) {
        var data = new HashMap<String, String>();
        boolean refund = false;
        // Throws NumberFormatException on a malformed amount; the sign selects payment or refund
        // direction.
        final var amount = Double.parseDouble(entry.amount());

        // Distinguish whether the amount is a payment or a refund
        if (amount < 0) {
            // A refund swaps the accounts so money moves from the balance back to revenue, and the
            // amount is then sent as its absolute value.
            refund = true;
            data.put("creditId", entry.balanceId());
            data.put("debitId", entry.revenueId());
        } else {
            data.put("creditId", entry.revenueId());
            data.put("debitId", entry.balanceId());
        }

        // Add the attributes to the request
        data.put("amount", BigDecimal.valueOf(Math.abs(amount)).toPlainString());

        final var date = entry.date();
        if (date != null && !date.isEmpty()) {
            // Date format which Cydatra expects is YYYY-MM-DD not including 'Z' or time in general
            final var dateSplit = date.split(" ");
            if (dateSplit.length > 0) {
                data.put("dateAdded", dateSplit[0]);
            }
        }
        if (entry.description() != null && !entry.description().isEmpty()) {
            data.put("title", entry.description());
        }
        if (entry.referenceNr() != null && !entry.referenceNr().isEmpty()) {
            data.put("reference", entry.referenceNr());
        }
        if (entry.customerNr() != null && !entry.customerNr().isEmpty()) {
            if (people == null) {
                people = list(organization, "/api/v1/person/list.json");
            }

            if (people != null && people.size() > 0) {
                // Without a break the last matching person wins if several share the customer
                // number.
                for (int i = 0; i < people.size(); i++) {
                    final var person = people.get(i).getAsJsonObject();
                    if (Journal.has(person, "nr") && Journal.has(person, "id")) {
                        if (person.get("nr").getAsString().equals(entry.customerNr())) {
                            data.put("associateId", Integer.toString(person.get("id").getAsInt()));
                        }
                    }
                }
            }
        }
        if (entry.currency() != null && !entry.currency().isEmpty()) {
            if (currencies == null) {
                currencies = list(organization, "/api/v1/currency/list.json");
            }
            if (currencies != null && currencies.size() > 0) {
                boolean has = false;
                for (int i = 0; i < currencies.size(); i++) {
                    final var currency = currencies.get(i).getAsJsonObject();
                    if (Journal.has(currency, "code") && Journal.has(currency, "id") && Journal.has(currency, "rate")) {
                        if (currency.get("code").getAsString().equalsIgnoreCase(entry.currency())) {
                            data.put("currencyId", Integer.toString(currency.get("id").getAsInt()));
                            // If currency does not have a fixed rate, add its dynamic rate to the request
                            if (!supportedCurrencies.contains(currency.get("code").getAsString().toLowerCase())) {
                                data.put("currencyRate", Float.toString(currency.get("rate").getAsFloat()));
                            }
                            has = true;
                            break;
                        }
                    }
                }
                // If organization does not have the current currency yet, create it and get its id
                if (!has) {
                    final var response = createCurrency(entry.currency(), organization);
                    if (checkResponse(response)) {
                        // Invalidate local list of currencies which needs to be refetched properly
                        currencies = null;
                        final var id = insertId(response);
                        if (id != -1) {
                            data.put("currencyId", Integer.toString(id));
                            // If currency does not have a fixed rate, add its dynamic rate to the request
                            if (!supportedCurrencies.contains(entry.currency().toLowerCase())) {
                                // A newly created non-fixed currency was created with rate 1, so
                                // the same rate is sent here.
                                data.put("currencyRate", "1");
                            }
                        } else {
                            error.appendLine(new Error.Message("Error: Failed to get the insert id of the created currency",
                                    "Fehler: Konnte die Einfüge-ID der erstellten Währung nicht abrufen"));
                        }
                    } else {
                        error.appendLine(new Error.Message("Error: Failed to create the currency",
                                "Fehler: Fehler beim erstellen der Währung"));
                    }
                }
            }
        }

        // Send request to add a booking to Cydatra
        var response = http.post(organization, "/api/v1/journal/create.json", data);

        if (!checkResponse(response)) {
            return false;
        }

        // If fee is 0.0, then no further booking needs to be done
        Double fee = Double.parseDouble(entry.fee());
        if (fee.equals(0.0)) {
            return true;
        }
        // The fee booking reuses the first request's data, so title, date, reference, customer and
        // currency carry over; only accounts and amount change.
        data.put("creditId", refund ? entry.expenseId() : entry.balanceId());
        // A payment books the fee from balance to expense; a refund reverses it.
        data.put("debitId", refund ? entry.balanceId() : entry.expenseId());
        data.put("amount", BigDecimal.valueOf(Math.abs(fee)).toPlainString());

        response = http.post(organization, "/api/v1/journal/create.json", data);
        return checkResponse(response);
    }

    /**
     * Creates a currency in <b>organization</b>
     * <p>
     * By default, all <i>fixed</i> currencies have a rate of 1 which does not need to be sent to Cydatra.
     *
     * @param currency     {@link String} The name of the currency
     * @param organization {@link Organization} to create the entry in
     * @return {@link HttpResponse} with status code and message
     */
    private HttpResponse<String> createCurrency(String currency, Organization organization) {
        var data = new HashMap<String, String>();

        // Currency which does not have its rate fixed needs to have the rate attached to it
        data.put("code", currency);
        if (!supportedCurrencies.contains(currency.toLowerCase())) {
            data.put("rate", "1");
        }
        return http.post(organization, "/api/v1/currency/create.json", data);
    }

    /**
     * The method send a GET request to CydaTra's API with the specified <b>endpoint</b>.
     * <p>
     * The response is then parsed and if successful, the data field is returned to the caller as a JSON Object.
     *
     * @param organization {@link Organization} The organization object.
     * @param endpoint     {@link String} The API endpoint to send the request to.
     * @return {@link JsonArray} The data field if successful.
     */
    public JsonArray list(Organization organization, String endpoint) {

        /*
         * Set the limit to the maximum number of results that can be returned per request to the API.
         * If the actual number of results exceeds this limit, then they will be truncated by the API.
         */
        var data = new HashMap<String, String>();
        data.put("limit", Integer.toString(limit));

        HttpResponse<String> response = http.get(organization, endpoint, data);

        if (response != null && response.statusCode() == 200) {
            JsonObject obj = gson.fromJson(response.body(), JsonObject.class);

            if (Journal.has(obj, "data")) {
                return obj.get("data").getAsJsonArray();
            }
        }
        return null;
    }

    /**
     * Check for <i>errors</i> in the <i>response</i> it gets.
     *
     * @param response {@link HttpResponse} generated by HTTP interface
     * @return true or false
     */
    protected boolean checkResponse(final HttpResponse<String> response) {
        if (response == null || response.statusCode() != 200) {
            return false;
        }

        // Throws if the body is not JSON; a missing "success" member counts as failure.
        JsonObject obj = gson.fromJson(response.body(), JsonObject.class);

        if (!Journal.has(obj, "success")) {
            return false;
        }
        if (obj.get("success").getAsBoolean()) {
            return true;
        }

        if (Journal.has(obj, "errors")) {
            final var errors = obj.get("errors").getAsJsonArray();
            for (int i = 0; i < errors.size(); i++) {
                // The local name shadows the static field, hence the qualified Journal.error
                // below.
                final var error = errors.get(i).getAsJsonObject();
                if (Journal.error.getMode().equals(Error.Mode.Full)) {
                    final var field = Journal.has(error, "field") ? error.get("field").getAsString() : "null";
                    Journal.error.appendLine(new Error.Message("Field: " + field, "Feld: " + field));
                }
                final var message = Journal.has(error, "message") ? error.get("message").getAsString() : "null";
                Journal.error.appendLine(new Error.Message("Message: " + message, "Nachricht: " + message));
            }
        }
        if (Journal.has(obj, "message")) {
            final var message = obj.get("message").getAsString();
            Journal.error.appendLine(new Error.Message("Message: " + message, "Nachricht: " + message));
        }
        return false;
    }

    /**
     * Check whether the <b>element</b> includes the <b>member</b>
     *
     * @param element {@link JsonObject} including all required information.
     * @param member  {@link String} required for the next POST request
     * @return true or false
     */
    public static boolean has(final JsonObject element, final String member) {
        // Treats a null object, an absent member and a JSON null member all as absent.
        return element != null && element.has(member) && !element.get(member).isJsonNull();
    }

    /**
     * Insert ID of a successful POST request
     *
     * @param response {@link HttpResponse} of the POST request indicated
     * @return insert ID if successful
     */
    protected int insertId(final HttpResponse<String> response) {
        if (response == null || response.statusCode() != 200) {
            return -1;
        }
        JsonObject obj = gson.fromJson(response.body(), JsonObject.class);
        // -1 signals no usable id; a real id is expected to be positive.
        return Journal.has(obj, "insertId") ? obj.get("insertId").getAsInt() : -1;
    }

}
