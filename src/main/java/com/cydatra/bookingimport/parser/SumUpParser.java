package com.cydatra.bookingimport.parser;

import com.cydatra.bookingimport.Entry;
import com.cydatra.bookingimport.Error;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Parser for SumUp payment exports in CSV format.
 * <p>
 * Expected CSV columns:
 * <ul>
 *   <li>Description / Beschreibung: Transaction description</li>
 *   <li>Date / Datum: Transaction date</li>
 *   <li>Total amount / Betrag inkl. MwSt.: Transaction amount</li>
 *   <li>Fee / Gebühr: SumUp processing fee</li>
 *   <li>Transaction Type / Zahlungsart: Type of transaction (Refund or regular)</li>
 *   <li>Status: Transaction status (must be "Successful")</li>
 * </ul>
 * </p>
 * <p>
 * Supports both English and German column names.
 * Only refunds and successful transactions are processed.
 * Refunds: Automatically sets fee to 0 (no refund fees).
 * </p>
 */
public class SumUpParser extends BookingParser {

    /** Column names for transaction description (English and German) */
    private static final List<String> COLUMN_DESCRIPTION = List.of("Description", "Beschreibung");

    /** Column names for transaction date (English and German) */
    private static final List<String> COLUMN_DATE = List.of("Date", "Datum");

    /** Column names for transaction amount (English and German) */
    private static final List<String> COLUMN_AMOUNT = List.of("Total amount", "Betrag inkl. MwSt.");

    /** Column names for fees (English and German) */
    private static final List<String> COLUMN_FEE = List.of("Fee", "Gebühr");

    /** Column names for transaction type (English and German) */
    private static final List<String> COLUMN_TYPE = List.of("Transaction Type", "Zahlungsart");

    /** Column names for transaction status (English and German) */
    private static final List<String> COLUMN_STATUS = List.of("Status");

    /**
     * Constructs a SumUpParser for SumUp export CSV data.
     *
     * @param csvParser  the Apache Commons CSV parser
     * @param input      the input stream
     * @param revenueId  the account ID for revenue transactions
     * @param expenseId  the account ID for expense transactions
     * @param balanceId  the account ID for balance transactions
     * @param <T>        the Closeable type (BufferedReader or InputStream)
     */
    protected <T extends Closeable> SumUpParser(CSVParser csvParser, T input, String revenueId, String expenseId, String balanceId) {
        super(csvParser, List.of(COLUMN_DESCRIPTION, COLUMN_DATE, COLUMN_AMOUNT, COLUMN_FEE, COLUMN_TYPE, COLUMN_STATUS),
                input, revenueId, expenseId, balanceId);
    }

    /**
     * Parses SumUp CSV exports and converts them to booking entries.
     * <p>
     * Processing details:
     * <ul>
     *   <li>Processes refunds and successful transactions only</li>
     *   <li>Detects refunds and sets fee to 0</li>
     *   <li>Supports both English and German column names</li>
     *   <li>Extracts metadata for invoice and customer</li>
     * </ul>
     * </p>
     *
     * @return a list of parsed booking entries
     */
    @Override
    public List<Entry> parse() {
        List<Entry> entries = new ArrayList<>();

        for (CSVRecord record : csvParser) {
            boolean isRefund = isRefund(record);

            if (record != null && (isRefund || isValidTransaction(record))) {
                try {
                    // Refunds don't have fees, regular transactions do
                    String fee = isRefund ? "0.0" : getValue(record, COLUMN_FEE);

                    Entry entry = new Entry(revenueId,
                            expenseId,
                            balanceId,
                            getValue(record, COLUMN_DATE),
                            getValue(record, COLUMN_DESCRIPTION),
                            getValue(record, COLUMN_AMOUNT),
                            fee,
                            null,
                            getValue(record, METADATA_COLUMN_CUSTOMER),
                            getValue(record, METADATA_COLUMN_INVOICE));

                    entries.add(entry);
                } catch (Exception e) {
                    error.appendLine(new Error.Message(
                            "Error: Failed to parse amount values" + (error.getMode().equals(Error.Mode.Full)? ": " + e : "."),
                            "Fehler: Beim parsen der Zeit" + (error.getMode().equals(Error.Mode.Full)? ": " + e : ".")));
                }
            }
        }

        return entries;
    }

    /**
     * Determines whether a record represents a refund transaction.
     * <p>
     * Checks the transaction type column for "Refund" or "Rückerstattung" (German).
     * </p>
     *
     * @param record the CSV record
     * @return true if the record is a refund transaction, false otherwise
     */
    private boolean isRefund(CSVRecord record) {
        String type = getValue(record, COLUMN_TYPE);
        return type.equals("Refund") || type.equals("Rückerstattung");
    }

    /**
     * Checks if a transaction has a successful status.
     * <p>
     * Validates the status column against "Successful" or "Erfolgreich" (German).
     * </p>
     *
     * @param record the CSV record
     * @return true if the transaction status is successful, false otherwise
     */
    private boolean isValidTransaction(CSVRecord record) {
        String status = getValue(record, COLUMN_STATUS);
        return status.equals("Successful") || status.equals("Erfolgreich");
    }
}
