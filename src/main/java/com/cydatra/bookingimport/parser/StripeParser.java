package com.cydatra.bookingimport.parser;

import com.cydatra.bookingimport.Entry;
import com.cydatra.bookingimport.Error;

import java.io.Closeable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Parser for Stripe payment exports in CSV format.
 * <p>
 * Expected CSV columns:
 * <ul>
 *   <li>Converted Amount: Transaction amount (converted to account currency)</li>
 *   <li>Description: Transaction description or invoice number</li>
 *   <li>Fee: Stripe processing fees</li>
 *   <li>Created (UTC): Transaction timestamp in UTC</li>
 *   <li>Status: Transaction status (must be "Paid")</li>
 *   <li>Converted Currency: Currency in which amounts are converted</li>
 *   <li>Converted Amount Refunded: Refunded amount if applicable</li>
 * </ul>
 * </p>
 * <p>
 * Only transactions with status "Paid" are processed.
 * Refunded amounts are created as separate entries with negative values.
 * Timezones are converted from UTC to Europe/Zurich.
 * </p>
 */
public class StripeParser extends BookingParser {

    /** Column names for transaction amount */
    private static final List<String> COLUMN_AMOUNT = List.of("Converted Amount");

    /** Column names for transaction description */
    private static final List<String> COLUMN_DESCRIPTION = List.of("Description");

    /** Column names for Stripe fees */
    private static final List<String> COLUMN_FEE = List.of("Fee");

    /** Column names for transaction date (UTC) */
    private static final List<String> COLUMN_CREATED = List.of("Created (UTC)");

    /** Column names for transaction status */
    private static final List<String> COLUMN_STATUS = List.of("Status");

    /** Column names for currency */
    private static final List<String> COLUMN_CURRENCY = List.of("Converted Currency");

    /** Column names for refunded amount */
    private static final List<String> COLUMN_REFUNDED_AMOUNT = List.of("Converted Amount Refunded");

    /**
     * Constructs a StripeParser for Stripe export CSV data.
     *
     * @param csvParser  the Apache Commons CSV parser
     * @param input      the input stream
     * @param revenueId  the account ID for revenue transactions
     * @param expenseId  the account ID for expense transactions
     * @param balanceId  the account ID for balance transactions
     * @param <T>        the Closeable type (BufferedReader or InputStream)
     */
    protected <T extends Closeable> StripeParser(CSVParser csvParser, T input, String revenueId, String expenseId, String balanceId) {
        super(csvParser, List.of(COLUMN_AMOUNT, COLUMN_DESCRIPTION, COLUMN_FEE, COLUMN_CREATED, COLUMN_STATUS, COLUMN_CURRENCY, COLUMN_REFUNDED_AMOUNT),
                input, revenueId, expenseId, balanceId);
    }

    /**
     * Parses Stripe CSV exports and converts them to booking entries.
     * <p>
     * Processing details:
     * <ul>
     *   <li>Filters for "Paid" status records only</li>
     *   <li>Converts UTC timestamps to Europe/Zurich timezone</li>
     *   <li>Extracts amount, fee, currency, and metadata</li>
     *   <li>Creates separate refund entries for refunded amounts</li>
     * </ul>
     * </p>
     *
     * @return a list of parsed booking entries
     */
    @Override
    public List<Entry> parse() {
        List<Entry> entries = new ArrayList<>();
        Entry entry;

        for (CSVRecord record : csvParser) {
            String status = getValue(record, COLUMN_STATUS);
            if (status != null && status.equalsIgnoreCase("Paid")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                // get Date and convert it to the correct timezone
                String created = getValue(record, COLUMN_CREATED);
                try {
                    Date date = dateFormat.parse(created);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
                    created = dateFormat.format(date);
                } catch (ParseException e) {
                    error.appendLine(new Error.Message(
                            "Error: Failed to parse time: " + getValue(record, COLUMN_DESCRIPTION),
                            "Fehler: Beim parsen der Zeit: " + getValue(record, COLUMN_DESCRIPTION)));
                    continue;
                }
                entry = new Entry(revenueId,
                        expenseId,
                        balanceId,
                        created,
                        getValue(record, COLUMN_DESCRIPTION),
                        getValue(record, COLUMN_AMOUNT),
                        getValue(record, COLUMN_FEE),
                        getValue(record, COLUMN_CURRENCY),
                        getValue(record, METADATA_COLUMN_CUSTOMER),
                        getValue(record, METADATA_COLUMN_INVOICE));
                entries.add(entry);

                String refunded = getValue(record, COLUMN_REFUNDED_AMOUNT);
                if (refunded.equals("0.00")) {
                    continue;
                }

                // convert positive refunded value to a negative one
                double refundedAmount = Double.parseDouble(refunded) * -1;
                entry = new Entry(revenueId,
                        expenseId,
                        balanceId,
                        created,
                        getValue(record, COLUMN_DESCRIPTION),
                        Double.toString(refundedAmount),
                        "0.0",
                        getValue(record, COLUMN_CURRENCY),
                        getValue(record, METADATA_COLUMN_CUSTOMER),
                        getValue(record, METADATA_COLUMN_INVOICE));
                entries.add(entry);
            }
        }

        return entries;
    }
}
