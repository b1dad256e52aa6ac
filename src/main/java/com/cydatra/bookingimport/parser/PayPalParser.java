package com.cydatra.bookingimport.parser;

import com.cydatra.bookingimport.Entry;
import com.cydatra.bookingimport.Error;

import java.io.Closeable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Parser for PayPal activity downloads in CSV format (comma-separated).
 * <p>
 * Expected CSV columns:
 * <ul>
 *   <li>Date / Datum: Transaction date (dd/MM/yyyy or dd.MM.yyyy)</li>
 *   <li>Name: Name of the other party, used as description</li>
 *   <li>Type / Typ: Type of transaction</li>
 *   <li>Status: Transaction status (must be "Completed" or "Abgeschlossen")</li>
 *   <li>Currency / Währung: Currency of the transaction</li>
 *   <li>Gross / Brutto: Transaction amount, negative for a refund</li>
 *   <li>Fee / Entgelt: PayPal processing fee</li>
 * </ul>
 * </p>
 * <p>
 * Supports both English and German column names.
 * Amounts are written as 1,234.56 in the English export and as 1.234,56 in the German one.
 * </p>
 */
public class PayPalParser extends BookingParser {

    /** Column names for transaction date (English and German) */
    private static final List<String> COLUMN_DATE = List.of("Date", "Datum");

    /** Column names for the name of the other party */
    private static final List<String> COLUMN_NAME = List.of("Name");

    /** Column names for transaction type (English and German) */
    private static final List<String> COLUMN_TYPE = List.of("Type", "Typ");

    /** Column names for transaction status */
    private static final List<String> COLUMN_STATUS = List.of("Status");

    /** Column names for currency (English and German) */
    private static final List<String> COLUMN_CURRENCY = List.of("Currency", "Währung");

    /** Column names for transaction amount (English and German) */
    private static final List<String> COLUMN_GROSS = List.of("Gross", "Brutto");

    /** Column names for fees (English and German) */
    private static final List<String> COLUMN_FEE = List.of("Fee", "Entgelt");

    /** Accepts both date formats of the export */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("[dd/MM/yyyy][dd.MM.yyyy]");

    /**
     * Constructs a PayPalParser for PayPal export CSV data.
     *
     * @param csvParser  the Apache Commons CSV parser
     * @param input      the input stream
     * @param revenueId  the account ID for revenue transactions
     * @param expenseId  the account ID for expense transactions
     * @param balanceId  the account ID for balance transactions
     * @param <T>        the Closeable type (BufferedReader or InputStream)
     */
    protected <T extends Closeable> PayPalParser(CSVParser csvParser, T input, String revenueId, String expenseId, String balanceId) {
        super(csvParser, List.of(COLUMN_DATE, COLUMN_NAME, COLUMN_TYPE, COLUMN_STATUS, COLUMN_CURRENCY, COLUMN_GROSS, COLUMN_FEE),
                input, revenueId, expenseId, balanceId);
    }

    /**
     * Parses PayPal CSV exports and converts them to booking entries.
     * <p>
     * Only completed transactions are processed; the date is converted to YYYY-MM-DD and the
     * amounts to a decimal point.
     * </p>
     *
     * @return a list of parsed booking entries
     */
    @Override
    public List<Entry> parse() {
        List<Entry> entries = new ArrayList<>();
        // The German export writes 1.234,56
        final boolean german = header.contains(COLUMN_GROSS.get(1));

        for (CSVRecord record : csvParser) {
            String status = getValue(record, COLUMN_STATUS);
            if (status == null || !(status.equals("Completed") || status.equals("Abgeschlossen"))) {
                continue;
            }
            String date;
            try {
                date = LocalDate.parse(getValue(record, COLUMN_DATE), DATE_FORMAT).toString();
            } catch (DateTimeParseException e) {
                error.appendLine(new Error.Message(
                        "Error: Failed to parse time: " + getValue(record, COLUMN_NAME),
                        "Fehler: Beim parsen der Zeit: " + getValue(record, COLUMN_NAME)));
                continue;
            }
            entries.add(new Entry(revenueId,
                    expenseId,
                    balanceId,
                    date,
                    getValue(record, COLUMN_NAME),
                    toDecimal(getValue(record, COLUMN_GROSS), german),
                    toDecimal(getValue(record, COLUMN_FEE), german),
                    getValue(record, COLUMN_CURRENCY),
                    getValue(record, METADATA_COLUMN_CUSTOMER),
                    getValue(record, METADATA_COLUMN_INVOICE)));
        }

        return entries;
    }

    /**
     * Removes the thousands separators and writes the decimal point as ".".
     *
     * @param value  the amount as written in the export
     * @param german true if the amount is written as 1.234,56
     * @return the amount, or "0.0" if the value is empty
     */
    private static String toDecimal(String value, boolean german) {
        if (value == null || value.isEmpty()) {
            return "0.0";
        }
        return german ? value.replace(".", "").replace(',', '.') : value.replace(",", "");
    }
}
