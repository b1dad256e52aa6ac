package com.cydatra.bookingimport.parser;

import com.cydatra.bookingimport.Entry;
import com.cydatra.bookingimport.Error;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Abstract base class for parsing booking export data from various payment providers into standardized Entry objects.
 * <p>
 * Supported payment providers:
 * <ul>
 *   <li>Stripe</li>
 *   <li>PayPal</li>
 *   <li>SumUp</li>
 *   <li>PayRexx</li>
 * </ul>
 * </p>
 * <p>
 * Automatically detects the CSV format by attempting to parse with different parser implementations.
 * Supports both English and German column headers for multi-language support.
 * </p>
 */
public abstract class BookingParser {

    /**
     * Default CSV format configured with first record as header and case-insensitive headers.
     */
    protected static final CSVFormat defaultFormat = CSVFormat.DEFAULT.withFirstRecordAsHeader().withIgnoreHeaderCase();

    /**
     * Singleton error collector for tracking parsing errors.
     */
    protected static final Error error =  Error.getInstance();

    /**
     * Account ID for revenue transactions.
     */
    protected final String revenueId;

    /**
     * Account ID for expense transactions.
     */
    protected final String expenseId;

    /**
     * Account ID for balance/fee transactions.
     */
    protected final String balanceId;

    /**
     * Input stream for reading the CSV file.
     */
    protected final Closeable input;

    /**
     * List of header column names from the CSV file.
     */
    protected final List<String> header = new ArrayList<>();

    /**
     * Apache Commons CSV parser for reading records.
     */
    protected final CSVParser csvParser;

    /**
     * Expected column mappings for validation.
     */
    private final List<List<String>> columns;

    /**
     * List of column names for metadata invoice field extraction.
     */
    protected List<String> METADATA_COLUMN_INVOICE = List.of("");

    /**
     * List of column names for metadata customer field extraction.
     */
    protected List<String> METADATA_COLUMN_CUSTOMER = List.of("");

    /**
     * Constructs a BookingParser with the necessary components.
     *
     * @param csvParser  the Apache Commons CSV parser
     * @param columns    expected column mappings for validation
     * @param input      the input stream
     * @param revenueId  the account ID for revenue transactions
     * @param expenseId  the account ID for expense transactions
     * @param balanceId  the account ID for balance transactions
     * @param <T>        the Closeable type (BufferedReader or InputStream)
     */
    protected <T extends Closeable> BookingParser(CSVParser csvParser, List<List<String>> columns, T input, String revenueId, String expenseId, String balanceId) {
        this.csvParser = csvParser;
        this.columns = columns;
        this.input = input;
        this.revenueId = revenueId;
        this.expenseId = expenseId;
        this.balanceId = balanceId;
        this.header.addAll(csvParser.getHeaderNames());
    }

    /**
     * Parses the input stream and returns a list of Entry objects.
     *
     * @return a list of parsed booking entries
     */
    public abstract List<Entry> parse();

    /**
     * Evaluates the input stream and returns the appropriate parser implementation.
     * <p>
     * Iteratively attempts parsing with:
     * <ul>
     *   <li>StripeParser (Comma-separated)</li>
     *   <li>PayPalParser (Comma-separated)</li>
     *   <li>SumUpParser (Comma-separated)</li>
     *   <li>PayRexxParser (Semicolon-separated)</li>
     * </ul>
     * </p>
     *
     * @param revenueId  the account ID for revenue transactions
     * @param expenseId  the account ID for expense transactions
     * @param balanceId  the account ID for balance transactions
     * @param input      the input stream
     * @param <T>        the Closeable type (BufferedReader or InputStream)
     * @return the appropriate BookingParser implementation, or null if parsing failed
     */
    public static <T extends Closeable> BookingParser evaluateParser(String revenueId, String expenseId, String balanceId, T input) {
        // The input is read twice, so a stream is marked here for the reset before the second attempt
        if (input instanceof InputStream stream && !stream.markSupported()) {
            return evaluateParser(revenueId, expenseId, balanceId, new BufferedInputStream(stream));
        } else if (input instanceof InputStream stream) {
            stream.mark(Integer.MAX_VALUE);
        }
        CSVParser csv = getParser(input, defaultFormat);
        if (csv == null){
            return null;
        }

        // try to parse with StripeParser (comma-separated)
        StripeParser stripeParser = new StripeParser(csv, input, revenueId, expenseId, balanceId);
        if (stripeParser.isValid()) {
            return stripeParser;
        }

        // try to parse with PayPalParser (comma-separated)
        PayPalParser paypalParser = new PayPalParser(csv, input, revenueId, expenseId, balanceId);
        if (paypalParser.isValid()) {
            return paypalParser;
        }

        // try to parse with SumUpParser (comma-separated)
        SumUpParser sumupParser = new SumUpParser(csv, input, revenueId, expenseId, balanceId);
        if (sumupParser.isValid()) {
            return sumupParser;
        }

        // try to parse with PayRexxParser (semicolon-separated)
        reset(input);
        csv = getParser(input, defaultFormat.withDelimiter(';'));
        if (csv == null){
            return null;
        }
        PayRexxParser payrexxParser = new PayRexxParser(csv, input,revenueId, expenseId, balanceId);
        if (payrexxParser.isValid()) {
            return payrexxParser;
        }

        error.appendLine(new Error.Message(
                "Error: The stream layout could not be determined.",
                "Fehler: Das Stream-Layout konnte nicht ermittelt werden."));
        return null;
    }

    /**
     * Creates a CSV parser from the input stream with the specified format.
     *
     * @param input  the input stream
     * @param format the CSV format configuration
     * @param <T>    the Closeable type (BufferedReader or InputStream)
     * @return the CSV parser, or null if parsing failed
     */
    private static <T extends Closeable> CSVParser getParser(T input, CSVFormat format) {
        CSVParser csv = null;
        try {
            if (input instanceof BufferedReader reader) {
                csv = format.parse(reader);
            } else if (input instanceof InputStream stream) {
                csv = format.parse(new InputStreamReader(stream, StandardCharsets.UTF_8));
            } else {
                throw new IllegalArgumentException("Input must be of type import java.io.BufferedReader; or import java.io.InputStream;");
            }
        } catch (IOException | IllegalArgumentException e) {
            error.appendLine(new Error.Message(
                    "Error: Could not read stream" + (error.getMode().equals(Error.Mode.Full)? ", message:" + e : "."),
                    "Fehler: Konnte die Datei nicht lesen" + (error.getMode().equals(Error.Mode.Full)? ", Nachricht: " + e : ".")));
        }
        return csv;
    }

    /**
     * Resets the input stream to its original position (for retry attempts).
     *
     * @param input the input stream
     * @param <T>   the Closeable type
     */
    private static <T extends Closeable> void reset(T input) {
        try {
            if (input instanceof InputStream stream) {
                if (stream.markSupported()) {
                    stream.reset();
                }
            } else if (input instanceof BufferedReader reader) {
                if (reader.markSupported()) {
                    reader.reset();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the CSV parser and input stream.
     */
    public void close() {
        try {
            if (csvParser != null && !csvParser.isClosed()) {
                csvParser.close();
            }
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            if (error.getMode().equals(Error.Mode.Full)) {
                error.appendLine(new Error.Message("Error: Failed to close file handle.", "Fehler: Beim schliessen der Datei ist ein fehler aufgetreten."));
            }
        }
    }

    /**
     * Safely retrieves a value from a CSV record by trying multiple column key alternatives.
     *
     * @param record the CSV record
     * @param keys    list of column names to try
     * @return the value if found, null otherwise
     */
    protected String getValue(CSVRecord record, List<String> keys) {
        for (String key : keys) {
            if (record.isMapped(key)) {
                return record.get(key);
            }
        }
        return null;
    }

    /**
     * Applies custom field names for invoice and customer metadata extraction.
     * <p>
     * Adds a " (metadata)" suffix variation to support different CSV formats.
     * </p>
     *
     * @param invoiceField  the name of the invoice field in metadata
     * @param customerField the name of the customer field in metadata
     */
    public void setMetadataFields(String invoiceField, String customerField) {
        if (invoiceField != null && !invoiceField.isEmpty()) {
            this.METADATA_COLUMN_INVOICE = List.of(invoiceField + " (metadata)", invoiceField);
        }
        if (customerField != null && !customerField.isEmpty()) {
            this.METADATA_COLUMN_CUSTOMER = List.of(customerField + " (metadata)", customerField);
        }
    }

    /**
     * Checks if the parser was successfully initialized and validated.
     *
     * @return true if CSV parser is loaded and columns are validated, false otherwise
     */
    protected boolean isValid() {
        return (csvParser != null && columns != null && validate());
    }

    /**
     * Validates that the CSV header contains all required columns.
     * <p>
     * Checks that for each expected column set, at least one alternative
     * is present in the actual header.
     * </p>
     *
     * @return true if all required columns are found, false otherwise
     */
    protected boolean validate() {
        if (header.size() < columns.size()) {
            return false;
        }

        for (List<String> column : columns) {
            boolean has = false;

            for (String col : column) {
                if (header.contains(col)) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                return false;
            }
        }

        return true;
    }
}
