package com.cydatra.bookingimport.web;

import com.cydatra.bookingimport.BookingImport;
import com.cydatra.bookingimport.Error;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * HTTP POST servlet for importing booking CSV files into CydaTra.
 * <p>
 * Handles file uploads via multipart/form-data and orchestrates the import process:
 * <ul>
 *   <li>Validates all input parameters and file presence</li>
 *   <li>Stores user preferences in cookies</li>
 *   <li>Extracts uploaded CSV files from the request</li>
 *   <li>Delegates to {@link BookingImport#importFromCSV} for processing</li>
 *   <li>Stores results in session for display in JSP</li>
 * </ul>
 * </p>
 * <p>
 * Features:
 * <ul>
 *   <li>File size limits: 25 MB max, 40 MB per request</li>
 *   <li>Multi-language support: Cookie-based language selection (en/de)</li>
 *   <li>Result display: Success/warning/error states with formatted messages</li>
 *   <li>Session-based: Results stored in session for page redirect</li>
 * </ul>
 * </p>
 */
@WebServlet(name = "ImportServlet", urlPatterns = {"/en/import", "/de/import"})
@MultipartConfig(fileSizeThreshold = 1024 * 1024, // 1 MB
        maxFileSize = 1024 * 1024 * 25,      // 25 MB
        maxRequestSize = 1024 * 1024 * 40)   // 40 MB
public class ImportServlet extends HttpServlet {

    /**
     * Singleton error collector for capturing import errors and warnings.
     */
    private static final Error error = Error.getInstance();  // Get error message instance

    /**
     * Redirect destination for all responses.
     */
    private static final String direct = "bookingimport.jsp";

    /** Account ID for revenue transactions from request parameters. */
    private String revenue;

    /** Account ID for expense transactions from request parameters. */
    private String expense;

    /** Account ID for balance/fee transactions from request parameters. */
    private String balance;

    /** Organization name extracted from request parameters. */
    private String organisationName;

    /** Organization API key extracted from request parameters. */
    private String organisationKey;

    /** Field name for invoice metadata extraction from request parameters. */
    private String invoiceField;

    /** Field name for customer metadata extraction from request parameters. */
    private String customerField;

    /**
     * Enumeration of import result states.
     */
    private enum State {
        /** Import completed successfully without errors or warnings */
        SUCCESS,
        /** Import completed but with warnings or non-critical errors */
        WARNING,
        /** Import failed with critical errors */
        ERROR
    }

    /**
     * Handles HTTP POST requests for importing booking CSV files.
     * They are handled one at a time, as the fields above and the shared error collector hold one import.
     *
     * @param request  the HTTP servlet request containing form data and multipart files
     * @param response the HTTP servlet response for redirecting to the result page
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException      if an I/O error occurs while reading request or writing response
     */
    @Override
    protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // get Session
        HttpSession session = request.getSession();
        if (session == null) {
            response.sendRedirect(direct);
            return;
        }

        // get data from request
        revenue = request.getParameter("revenue");
        expense = request.getParameter("expense");
        balance = request.getParameter("balance");
        organisationName = request.getParameter("organisationName");
        organisationKey = request.getParameter("organisationKey");
        invoiceField = request.getParameter("invoiceField");
        customerField = request.getParameter("customerField");

        if (validate(session)) {
            response.sendRedirect(direct);
            return;
        }
        setCookies(response);

        Collection<Part> parts = getMultipart(request, session);
        if (parts == null) {
            response.sendRedirect(direct);
            return;
        }
        setLanguage(request);
        parts.forEach(part ->  importCSV(session, part));
        response.sendRedirect(direct);
    }

    /**
     * Processes a single part from the multipart request, importing CSV data if present.
     * <p>
     * Attempts to import booking entries via {@link BookingImport#importFromCSV}.
     * Results (success/warning/error) are stored in the session for display in the JSP.
     * </p>
     *
     * @param session the HTTP session for storing import results
     * @param part the multipart part, potentially containing a CSV file
     * @throws RuntimeException if an I/O error occurs while reading the file
     */
    private void importCSV(HttpSession session, Part part) {
        if (part.getName().equals("csvFile")) {
            try {
                if (BookingImport.importFromCSV(organisationName, organisationKey, invoiceField, customerField, revenue, expense, balance, part.getInputStream())) {
                    if (error.get().length() > 0) {
                        session.setAttribute("alert-type", "warning");
                        session.setAttribute("alert-head", getHead(State.WARNING));
                        session.setAttribute("alert-message", prepareMessage(error.get()));
                    } else {
                        session.setAttribute("alert-type", "success");
                        session.setAttribute("alert-head", getHead(State.SUCCESS));
                        session.setAttribute("alert-message", "");
                    }
                } else {
                    session.setAttribute("alert-type", "danger");
                    session.setAttribute("alert-head", getHead(State.ERROR));
                    session.setAttribute("alert-message", prepareMessage(error.get()));
                }
                error.clear();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads the language preference from a cookie and applies it to the error collector.
     * <p>
     * Supported languages: English (en), German (de).
     * </p>
     *
     * @param request the HTTP servlet request containing the language cookie
     */
    private void setLanguage(HttpServletRequest request) {
        String lang = WebUtils.getCookieValue(request, "lang");
        // set language
        AtomicReference<Error.Language> errorLanguage = new AtomicReference<>(Error.Language.English);
        EnumSet.allOf(Error.Language.class).forEach(l -> {
            if (l.abbreviation().equalsIgnoreCase(lang)) {
                errorLanguage.set(l);
            }
        });
        error.setLanguage(errorLanguage.get());
        error.setMode(Error.Mode.Brief);
    }

    /**
     * Extracts and validates multipart file parts from the request.
     * <p>
     * Requires at least one file part; sets error in session if validation fails.
     * </p>
     *
     * @param request the HTTP servlet request containing multipart data
     * @param session the HTTP session for storing error messages
     * @return a list of file parts if validation passes, null otherwise
     * @throws ServletException if a servlet-specific error occurs
     */
    private Collection<Part> getMultipart(HttpServletRequest request, HttpSession session) throws ServletException {
        try {
            // get csv file from request
            Collection<Part> parts = request.getParts();

            if (parts == null || parts.size() < 1) {
                throw new IOException();
            }
            return parts;
        } catch (IOException e) {
            session.setAttribute("alert-type", "danger");
            session.setAttribute("alert-head", getHead(State.ERROR));
            session.setAttribute("alert-message", "Failed to get csv file from request, please try again!");
            return null;
        }
    }

    /**
     * Stores user preferences in cookies for convenience.
     * <p>
     * Preferences saved: account IDs (revenue, expense, balance), organization name,
     * metadata field names.
     * </p>
     * <p>
     * Note: the API key is not stored in cookies.
     * </p>
     *
     * @param response the HTTP servlet response for setting cookies
     */
    private void setCookies(HttpServletResponse response) {
        Cookie[] cookies = new Cookie[]{
                new Cookie("revenue", revenue),
                new Cookie("expense", expense),
                new Cookie("balance", balance),
                new Cookie("organisationName", organisationName),
                new Cookie("invoiceField", invoiceField),
                new Cookie("customerField", customerField)
        };
        WebUtils.setCookies(response, cookies);
    }

    /**
     * Validates all required input parameters from the request.
     * <p>
     * Checks that: account IDs are valid numbers, organization name and key are non-empty.
     * </p>
     *
     * @param session the HTTP session for storing error messages
     * @return true if validation fails (error occurred), false if all parameters are valid
     */
    private boolean validate(HttpSession session) {
        try {
            // check input values from request
            if (!(WebUtils.isAccountValid(Double.parseDouble(revenue))
                    && WebUtils.isAccountValid(Double.parseDouble(expense))
                    && WebUtils.isAccountValid(Double.parseDouble(balance))
                    && !WebUtils.isNullOrEmpty(organisationName) && !WebUtils.isNullOrEmpty(organisationKey))) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            session.setAttribute("alert-type", "danger");
            session.setAttribute("alert-head", getHead(State.ERROR));
            session.setAttribute("alert-message", "Failed to validate input parameter, please try again!");
            return true;
        }
        return false;
    }

    /**
     * Formats error/warning messages for HTML display by adding semantic markup.
     * <p>
     * Converts plain text labels to bold HTML elements based on message language
     * (English or German).
     * </p>
     *
     * @param msg the plain text message to format
     * @return the HTML-formatted message
     */
    private static String prepareMessage(String msg) {
        msg = escapeHtml(msg);
        Error.Language language = error.getLanguage();
        if (language.equals(Error.Language.German)) {
            msg = msg.replace("\n", "<br>")
                    .replace("Fehler:", "<strong>Fehler: </strong>")
                    .replace("Feld:", "<strong>Feld: </strong>")
                    .replace("Nachricht:", "<strong>Nachricht: </strong>")
                    .replace("Status:", "<strong>Status: </strong>");
        } else if (language.equals(Error.Language.English)) {
            msg = msg.replace("\n", "<br>")
                    .replace("Error:", "<strong>Error: </strong>")
                    .replace("Field:", "<strong>Field: </strong>")
                    .replace("Message:", "<strong>Message: </strong>")
                    .replace("Status:", "<strong>Status: </strong>");
        }
        return msg;
    }

    /**
     * Encodes HTML special characters in plain text.
     *
     * @param text the plain text
     * @return the HTML-encoded text
     */
    public static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the appropriate result header message based on import state and language.
     *
     * @param state  the import result state (SUCCESS, WARNING, or ERROR)
     * @return the localized header message
     */
    private static String getHead(State state) {
        Error.Language language = error.getLanguage();
        return switch (state) {
            case SUCCESS -> (language.equals(Error.Language.English) ? "Successfully imported into CydaTra!" : "Erfolgreich in CydaTra importiert!");
            case WARNING -> (language.equals(Error.Language.English) ? "Warnings occurred during import!" : "Beim importieren sind Warnungen aufgetreten!");
            case ERROR -> (language.equals(Error.Language.English) ? "An error occurred during import!" : "Beim Importieren ist ein Fehler aufgetreten!");
        };
    }
}
