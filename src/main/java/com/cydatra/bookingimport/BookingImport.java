package com.cydatra.bookingimport;

import com.cydatra.bookingimport.parser.BookingParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * This class is to import bookings from Stripe, PayPal, SumUp or Payrexx into CydaTra
 */
public final class BookingImport {
    private static final CLI cli = new CLI();
    private static final Error error = Error.getInstance();
    private static Organization organization;

    public static void main(String[] args) {
        if (!cli.parseArguments(args))
            return;
        if (cli.wannaSeeHelp()) {
            cli.printHelp();
            return;
        }
        if (!cli.validateArguments())
            return;
        error.setMode(Error.Mode.Full);
        error.setLanguage(Error.Language.English);

        System.out.println("------------ Start import ------------");
        // Each space-separated token of the "file" argument is imported in turn, so a path
        // containing a space is split into separate files.
        for (String file: cli.get("file").split(" ")) {
            FileInputStream fis;
            try {
                final String org = cli.get("org");
                fis = new FileInputStream(file);
                final var stream = new InputStreamReader(fis, StandardCharsets.UTF_8);
                // The reader buffer is sized to the whole file so that the mark set next stays
                // valid while the parser reads ahead and resets to detect the format.
                final var bufferedReader = new BufferedReader(stream, fis.available() + 1);
                bufferedReader.mark(fis.available() + 1);
                if (BookingImport.importFromCSV(org, cli.get("key"), cli.get("invoiceField"), cli.get("customerField"), cli.get("revenue"),
                        cli.get("expense"), cli.get("balance"), bufferedReader)) {
                    System.out.println("Successfully imported " + file + " into " + org);
                } else {
                    System.out.println("Failed to import " + file + " into " + org);
                }
                bufferedReader.close();
            } catch (IOException ignored) {
                System.out.println("error: file not found : " + file);
            }
        }

        // Clear and print any error which may have occurred during the import
        System.out.println(error.get());
        error.clear();
    }

    /**
     * Parse a Stripe, PayPal, SumUp or Payrexx csv file and import the bookings into <b>organization</b>.
     *
     * @return <b>true</b> success, <b>false</b> failed
     *
     * @param orgName       {@link String} The organization you want to access (https://'org').cydatra.com
     * @param key           {@link String} The api key of your organization
     * @param invoiceField  {@link String} The metadata field of the invoice number
     * @param customerField {@link String} The metadata field of the customer number
     * @param revenue       {@link String} The account id/number of the revenue account
     * @param expense       {@link String} The account id/number of the expense account
     * @param balance       {@link String} The account id/number of the balance account
     * @param input         {@link Closeable} A csv file of either Stripe, Paypal, SumUp or Payrexx
     * @param <T>           {@link Closeable} Inputstream or Filestream
     */
    public static <T extends Closeable> boolean importFromCSV(String orgName, String key, String invoiceField, String customerField,
                                                              String revenue, String expense, String balance, T input) {
        // The organization is held in a static field because getAccountIds reads it for its error
        // messages; it is replaced on every call.
        organization = new Organization(orgName, key);
        final var journal = new Journal();
        final var revenueId = new StringBuilder();
        final var expenseId = new StringBuilder();
        final var balanceId = new StringBuilder();

        // Account numbers from the command line are resolved to internal ids before parsing, so a
        // missing account fails fast without reading the csv.
        if (!getAccountIds(revenue, expense, balance, revenueId, expenseId, balanceId, journal.list(organization, "/api/v1/account/list.json")))
            return false;

        // The parser is chosen from the csv content; null means no supported format matched.
        var parser = BookingParser.evaluateParser(revenueId.toString(), expenseId.toString(), balanceId.toString(), input);
        if (parser == null) {
            error.appendLine(new Error.Message("Error: Not a valid Stripe, PayPal, SumUp or Payrexx csv.",
                    "Fehler: Keine gültige Stripe-, PayPal-, SumUp- oder Payrexx-csv-Datei."));
            return false;
        }
        parser.setMetadataFields(invoiceField, customerField);

        List<Entry> entries = parser.parse();
        // Both a null and an empty list count as failure, so a file with no usable rows is
        // reported instead of silently succeeding.
        if (entries == null || entries.size() == 0) {
            error.appendLine(new Error.Message("Error: No \"Paid\" payments found.",
                    "Fehler: Keine bezahlten (Paid) Zahlungen gefunden."));
            return false;
        }

        // A failed entry is only logged; the loop continues and the method still returns true, so
        // partial imports report success.
        entries.forEach(e -> {
            if (!journal.createEntry(e, organization)) {
                error.appendLine(new Error.Message("Error: Failed to create " + e + " inside " + organization.getUrl() + ".",
                        "Fehler: Das erstellen von " + e + " in " + organization.getUrl() + " ist fehlgeschlagen."));
            }
        });

        // The parser is closed only on the success path; the early returns above leave it open.
        parser.close();
        return true;
    }

    /**
     * Retrieve the internal ids of the 3 accounts required for the import
     */
    private static boolean getAccountIds(String revenue, String expense, String balance, StringBuilder revenueId,
                                         StringBuilder expenseId, StringBuilder balanceId, JsonArray accounts) {
        if (accounts == null) {
            error.appendLine(new Error.Message("Error: Failed to get accounts from organization " + organization.getUrl() + ".",
                    "Fehler: Konten von der Organisation " + organization.getUrl() + " können nicht abgerufen werden."));
            return false;
        }

        // Accounts without a number are skipped; the first account matching each number supplies
        // its id.
        for (int i = 0; i < accounts.size(); i++) {
            final var account = accounts.get(i).getAsJsonObject();

            if (Journal.has(account, "number")) {

                final String number = account.get("number").getAsString();
                // The three checks are independent, so one account whose number equals several
                // arguments fills several ids.
                if (number.equals(revenue))
                    revenueId.append(account.get("id").getAsInt());
                if (number.equals(expense))
                    expenseId.append(account.get("id").getAsInt());
                if (number.equals(balance))
                    balanceId.append(account.get("id").getAsInt());
                // Found id of all accounts, no need to loop through the remaining accounts
                if (!revenueId.isEmpty() && !expenseId.isEmpty() && !balanceId.isEmpty())
                    return true;
            }
        }

        // Every missing account is reported, not only the first, before returning false.
        if (revenueId.isEmpty()) {
            error.appendLine(new Error.Message("Error: Could not find " + revenue + " revenue account.",
                    "Fehler: Konnte das Ertragskonto " + revenue + " nicht finden."));
        }
        if (expenseId.isEmpty()) {
            error.appendLine(new Error.Message("Error: Could not find " + expense + " expense account.",
                    "Fehler: Konnte das Aufwandskonto " + expense + " nicht finden."));
        }
        if (balanceId.isEmpty()) {
            error.appendLine(new Error.Message("Error: Could not find " + balance + " balance account.",
                    "Fehler: Konnte das Bilanzkonto " + balance + " nicht finden."));
        }
        return false;
    }

}
