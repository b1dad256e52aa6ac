package com.cydatra.bookingimport;

/**
 * A booking read from a csv file, ready to be sent to the journal of an organization
 *
 * @param revenueId   {@link String} Internal id of the revenue account
 * @param expenseId   {@link String} Internal id of the expense account
 * @param balanceId   {@link String} Internal id of the balance account
 * @param date        {@link String} YYYY-MM-DD, optionally followed by a space and a time
 * @param description {@link String} Title of the booking
 * @param amount      {@link String} Amount, negative for a refund
 * @param fee         {@link String} Fee of the payment provider
 * @param currency    {@link String} Currency code, may be null
 * @param customerNr  {@link String} Number of the customer, may be null
 * @param referenceNr {@link String} Reference of the booking (invoice number), may be null
 */
public record Entry(String revenueId, String expenseId, String balanceId, String date, String description,
                    String amount, String fee, String currency, String customerNr, String referenceNr) {}
