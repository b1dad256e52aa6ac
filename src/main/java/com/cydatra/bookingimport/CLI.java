/*
 * Reads the importer's command line with Apache Commons CLI: the constructor registers one long
 * option per argument, each taking a single value, plus a --help that takes none. parseArguments
 * must succeed before wannaSeeHelp, validateArguments or get is called, since they all read the
 * command line it stores. validateArguments then checks the six required options through get.
 */
package com.cydatra.bookingimport;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import java.util.List;

/**
 * This class reads the command line arguments of {@link BookingImport}
 */
public final class CLI {
    /**
     * Arguments without which nothing can be imported
     */
    private static final List<String> required = List.of("file", "org", "key", "revenue", "expense", "balance");
    private final Options options = new Options();
    /**
     * Null until parseArguments succeeds; the other public methods throw NullPointerException
     * before that.
     */
    private CommandLine cmd;

    public CLI() {
        // The option takes one value, so several files must share it, as in --file "a.csv b.csv".
        addOption("file", "files", "Stripe, PayPal, SumUp or Payrexx csv files, separated by spaces");
        addOption("org", "name", "Name of the organization, or its full http:// or https:// url");
        addOption("key", "key", "Api key of the organization");
        addOption("revenue", "number", "Number of the revenue account");
        addOption("expense", "number", "Number of the expense account (fees)");
        addOption("balance", "number", "Number of the balance account");
        addOption("invoiceField", "column", "Metadata column of the invoice number");
        addOption("customerField", "column", "Metadata column of the customer number");
        options.addOption(Option.builder().longOpt("help").desc("Print this help").build());
    }

    private void addOption(String name, String argName, String description) {
        // hasArg makes the next token the value; an option with no following value makes parse
        // fail.
        options.addOption(Option.builder().longOpt(name).hasArg().argName(argName).desc(description).build());
    }

    /**
     * @return <b>true</b> if the arguments could be parsed, otherwise prints why and returns <b>false</b>
     */
    public boolean parseArguments(String[] args) {
        try {
            cmd = new DefaultParser().parse(options, args);
            return true;
        } catch (ParseException e) {
            // Printed to standard output, where the tests capture it.
            System.out.println("error: " + e.getMessage());
            return false;
        }
    }

    public boolean wannaSeeHelp() {
        return cmd.hasOption("help");
    }

    public void printHelp() {
        new HelpFormatter().printHelp("BookingImport", options, true);
    }

    /**
     * @return <b>true</b> if every required argument is given, otherwise names each missing one and returns <b>false</b>
     */
    public boolean validateArguments() {
        boolean valid = true;
        for (String name : required) {
            // The loop does not stop at the first gap, so omitting both --key and --org prints two
            // lines.
            if (get(name) == null) {
                System.out.println("error: missing argument --" + name);
                valid = false;
            }
        }
        return valid;
    }

    public String get(String name) {
        // Null when the option is absent; if it is given twice, Commons CLI returns the first
        // value.
        return cmd.getOptionValue(name);
    }
}
