/*
 * Runs whole imports of Stripe, PayPal, SumUp and Payrexx files against a FakeAccountingApi
 * started anew for each test, either through importFromCSV directly or through main with its
 * printed output captured. The Error singleton is cleared and set to English before each test, so
 * messages from one test never reach the next and assertions can match English text. Bookings are
 * checked as "debitId>creditId amount date" strings, where the fake gives 1020 the id 1, 3200 the
 * id 2 and 6840 the id 3.
 */
package com.cydatra.bookingimport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BookingImportTest {
    private final Error error = Error.getInstance();
    private FakeAccountingApi api;

    @BeforeEach
    void start() throws IOException {
        api = new FakeAccountingApi();
        // Error keeps its messages across calls, so they are cleared before each test.
        error.clear();
        error.setLanguage(Error.Language.English);
        error.setMode(Error.Mode.Full);
    }

    @AfterEach
    void stop() {
        // Stops the server so its port is freed.
        api.close();
    }

    static Path resource(String name) {
        return Path.of("src/test/resources", name);
    }

    /** Imports the file as BookingImport.main does: a reader marked over the whole file */
    private boolean importFile(String name, String revenue) throws IOException {
        BufferedReader reader = Files.newBufferedReader(resource(name));
        // 1 << 16 is 65536 characters, the read-ahead limit within which the importer can reset
        // the reader to the start.
        reader.mark(1 << 16);
        // Invoice Number and Customer Nr name the metadata columns; 6840 is the expense account
        // and 1020 the balance account.
        return BookingImport.importFromCSV(api.url(), FakeAccountingApi.KEY, "Invoice Number", "Customer Nr",
                revenue, "6840", "1020", reader);
    }

    private static String runMain(String... args) {
        final PrintStream out = System.out;
        final var buffer = new ByteArrayOutputStream();
        // System.out is swapped for an autoflushing buffer while main runs, and the finally block
        // puts it back even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            BookingImport.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void helpAndMissingArguments(@TempDir Path dir) throws IOException {
        assertTrue(runMain("--help").contains("usage: BookingImport"));
        // Every required argument but --key is given, so main must stop after reporting it.
        final String out = runMain("--file", resource("stripe.csv").toString(), "--org", api.url(),
                "--revenue", "3200", "--expense", "6840", "--balance", "1020");
        assertTrue(out.contains("missing argument --key"), out);
        assertFalse(out.contains("Start import"), out);
        assertTrue(runMain("--file", "missing.csv", "--org", api.url(), "--key", FakeAccountingApi.KEY,
                "--revenue", "3200", "--expense", "6840", "--balance", "1020").contains("error: file not found : missing.csv"));
        // None of the runs before this point reached the server.
        assertEquals(0, api.requests);
        assertTrue(runMain("--file", Files.createFile(dir.resolve("empty.csv")).toString(), "--org", api.url(), "--key", FakeAccountingApi.KEY,
                "--revenue", "3200", "--expense", "6840", "--balance", "1020").contains("Failed to import"));
    }

    @Test
    void stripeFilesFromCommandLine() {
        // Both paths share one --file value, separated by a space, so the same five bookings
        // arrive twice.
        final String out = runMain("--file", resource("stripe.csv") + " " + resource("stripe.csv"), "--org", api.url(),
                "--key", FakeAccountingApi.KEY, "--revenue", "3200", "--expense", "6840", "--balance", "1020",
                "--invoiceField", "Invoice Number", "--customerField", "Customer Nr");
        assertTrue(out.contains("Successfully imported"), out);
        // a payment credits revenue, its fee is debited to expense, the refund goes back; 23:30 UTC is the next day in Zurich
        final var file = List.of("1>2 100.0 2024-03-02", "3>1 3.2 2024-03-02", "1>2 50.0 2024-03-02", "3>1 1.75 2024-03-02", "2>1 20.0 2024-03-02");
        assertEquals(file, api.booked().subList(0, 5));
        assertEquals(file, api.booked().subList(5, 10));
        // In the first booking the invoice column becomes the reference, the customer C-1001 maps
        // to person 7 and CHF to currency 1.
        final var first = api.entries.get(0);
        assertEquals("INV-1001", first.get("reference"));
        assertEquals("7", first.get("associateId"));
        assertEquals("1", first.get("currencyId"));
    }

    @Test
    void payPalEnglishAndGerman() throws IOException {
        assertTrue(importFile("paypal.csv", "3200"));
        // the cents of a large amount are kept
        assertEquals(List.of("1>2 312345.67 2024-03-05", "3>1 35.1 2024-03-05", "2>1 20.0 2024-03-06"), api.booked());
        // Only the list of entries is cleared, so the second import is compared alone.
        api.entries.clear();
        // The German export writes 1.234,56, which must arrive as 1234.56; the Name column becomes
        // the title.
        assertTrue(importFile("paypal_de.csv", "3200"));
        assertEquals(List.of("1>2 1234.56 2024-03-05", "3>1 35.1 2024-03-05"), api.booked());
        assertEquals("Hans Muster", api.entries.get(0).get("title"));
    }

    @Test
    void sumUpEnglishAndGerman() throws IOException {
        assertTrue(importFile("sumup.csv", "3200"));
        assertEquals(List.of("1>2 12.5 2024-03-04", "3>1 0.24 2024-03-04", "2>1 4.5 2024-03-04"), api.booked());
        api.entries.clear();
        assertTrue(importFile("sumup_de.csv", "3200"));
        assertEquals(List.of("1>2 12.5 2024-03-04", "3>1 0.24 2024-03-04"), api.booked());
    }

    @Test
    void payrexxSemicolonSeparated() throws IOException {
        assertTrue(importFile("payrexx.csv", "3200"));
        assertEquals(List.of("1>2 120.0 2024-03-08", "3>1 3.5 2024-03-08"), api.booked());
        assertEquals("Course fee", api.entries.get(0).get("title"));

        // a plain file stream, as the web application gets for a large upload, is read twice too
        api.entries.clear();
        // Null metadata column names; the unmarked FileInputStream must still yield the same two
        // bookings as the reader.
        assertTrue(BookingImport.importFromCSV(api.url(), FakeAccountingApi.KEY, null, null, "3200", "6840", "1020",
                new FileInputStream(resource("payrexx.csv").toFile())));
        assertEquals(List.of("1>2 120.0 2024-03-08", "3>1 3.5 2024-03-08"), api.booked());
    }

    @Test
    void missingCurrencyIsCreatedThenUsed() throws IOException {
        // The fake holds only CHF, so the GBP of this file is created first and its id 10 then
        // used for the booking.
        assertTrue(importFile("paypal_de.csv", "3200"));
        assertEquals(List.of("GBP"), api.createdCurrencies);
        assertEquals("10", api.entries.get(0).get("currencyId"));
    }

    @Test
    void mistakesAreReported() throws IOException {
        // 3999 is not among the fake's account numbers, so the import fails and names the account.
        assertFalse(importFile("stripe.csv", "3999"));
        assertTrue(error.get().contains("Could not find 3999 revenue account."), error.get());

        error.clear();
        // A file matching none of the four layouts is refused.
        assertFalse(importFile("unknown.csv", "3200"));
        assertTrue(error.get().contains("Not a valid Stripe, PayPal, SumUp or Payrexx csv."), error.get());

        error.clear();
        // With the wrong key the fake answers 401, so nothing is booked.
        assertFalse(BookingImport.importFromCSV(api.url(), "wrong", null, null, "3200", "6840", "1020", Files.newBufferedReader(resource("stripe.csv"))));
        assertTrue(error.get().contains("Status: 401"), error.get());
        assertTrue(api.entries.isEmpty());

        error.clear();
        // The fake refuses every journal entry; both its message and a general failure line must
        // be reported, while the return value is not checked.
        api.journalError = "Amount too large";
        importFile("payrexx.csv", "3200");
        assertTrue(error.get().contains("Message: Amount too large"), error.get());
        assertTrue(error.get().contains("Error: Failed to create"), error.get());
    }
}
