package com.cydatra.bookingimport.parser;

import com.cydatra.bookingimport.Entry;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Parser for Payrexx transaction exports in CSV format (semicolon-separated).
 * <p>
 * Assumed CSV columns:
 * <ul>
 *   <li>Date / Datum: Transaction timestamp (yyyy-MM-dd HH:mm:ss)</li>
 *   <li>Status: Transaction status (must be "confirmed" or "Bestätigt", in any case)</li>
 *   <li>Purpose / Zweck: Transaction description</li>
 *   <li>Amount / Betrag: Transaction amount, negative for a refund</li>
 *   <li>Fee / Gebühr: Payrexx processing fee</li>
 *   <li>Currency / Währung: Currency of the transaction</li>
 * </ul>
 * </p>
 * <p>
 * Supports both English and German column names.
 * A decimal comma is written as a decimal point.
 * </p>
 */
public class PayRexxParser extends BookingParser {

    /** Column names for transaction date (English and German) */
    private static final List<String> COLUMN_DATE = List.of("Date", "Datum");

    /** Column names for transaction status */
    private static final List<String> COLUMN_STATUS = List.of("Status");

    /** Column names for transaction description (English and German) */
    private static final List<String> COLUMN_PURPOSE = List.of("Purpose", "Zweck");

    /** Column names for transaction amount (English and German) */
    private static final List<String> COLUMN_AMOUNT = List.of("Amount", "Betrag");

    /** Column names for fees (English and German) */
    private static final List<String> COLUMN_FEE = List.of("Fee", "Gebühr");

    /** Column names for currency (English and German) */
    private static final List<String> COLUMN_CURRENCY = List.of("Currency", "Währung");

    /**
     * Constructs a PayRexxParser for Payrexx export CSV data.
     *
     * @param csvParser  the Apache Commons CSV parser
     * @param input      the input stream
     * @param revenueId  the account ID for revenue transactions
     * @param expenseId  the account ID for expense transactions
     * @param balanceId  the account ID for balance transactions
     * @param <T>        the Closeable type (BufferedReader or InputStream)
     */
    protected <T extends Closeable> PayRexxParser(CSVParser csvParser, T input, String revenueId, String expenseId, String balanceId) {
        super(csvParser, List.of(COLUMN_DATE, COLUMN_STATUS, COLUMN_PURPOSE, COLUMN_AMOUNT, COLUMN_FEE, COLUMN_CURRENCY),
                input, revenueId, expenseId, balanceId);
    }

    /**
     * Parses Payrexx CSV exports and converts them to booking entries.
     * <p>
     * Only confirmed transactions are processed.
     * </p>
     *
     * @return a list of parsed booking entries
     */
    @Override
    public List<Entry> parse() {
        List<Entry> entries = new ArrayList<>();

        for (CSVRecord record : csvParser) {
            String status = getValue(record, COLUMN_STATUS);
            if (status == null || !(status.equalsIgnoreCase("confirmed") || status.equalsIgnoreCase("Bestätigt"))) {
                continue;
            }
            entries.add(new Entry(revenueId,
                    expenseId,
                    balanceId,
                    getValue(record, COLUMN_DATE),
                    getValue(record, COLUMN_PURPOSE),
                    toDecimal(getValue(record, COLUMN_AMOUNT)),
                    toDecimal(getValue(record, COLUMN_FEE)),
                    getValue(record, COLUMN_CURRENCY),
                    getValue(record, METADATA_COLUMN_CUSTOMER),
                    getValue(record, METADATA_COLUMN_INVOICE)));
        }

        return entries;
    }

    /**
     * @return the amount with a decimal point, or "0.0" if the value is empty
     */
    private static String toDecimal(String value) {
        return value == null || value.isEmpty() ? "0.0" : value.replace(',', '.');
    }
}
