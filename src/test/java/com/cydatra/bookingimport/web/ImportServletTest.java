/*
 * Drives ImportServlet.doPost with Mockito mocks for the request, response and session, and a
 * FakeAccountingApi behind them. The form parameters are stubbed once per test, the CSV file
 * arrives as a mocked multipart Part, and a "lang" cookie picks the page language. Outcomes are
 * read from the alert attributes set on the session, the cookies added to the response and the
 * entries recorded by the fake.
 */
package com.cydatra.bookingimport.web;

import com.cydatra.bookingimport.FakeAccountingApi;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class ImportServletTest {
    private FakeAccountingApi api;
    /**
     * JUnit creates a new test instance per test method, so these mocks start without stubs or
     * recorded calls each time.
     */
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final HttpSession session = mock(HttpSession.class);

    @BeforeEach
    void start() throws IOException {
        api = new FakeAccountingApi();
        when(request.getSession()).thenReturn(session);
        when(request.getParameter("organisationName")).thenReturn(api.url());
        when(request.getParameter("organisationKey")).thenReturn(FakeAccountingApi.KEY);
        when(request.getParameter("revenue")).thenReturn("3200");
        when(request.getParameter("expense")).thenReturn("6840");
        when(request.getParameter("balance")).thenReturn("1020");
        // customerField is left unstubbed, so Mockito returns null for it.
        when(request.getParameter("invoiceField")).thenReturn("Invoice Number");
    }

    @AfterEach
    void stop() {
        api.close();
    }

    /** The file part of the form with the csv file <b>name</b> */
    private static Part csvPart(String name) throws IOException {
        final Part part = mock(Part.class);
        when(part.getName()).thenReturn("csvFile");
        // The stream is built once from the file's bytes, so every call to getInputStream returns
        // the same object.
        when(part.getInputStream()).thenReturn(new ByteArrayInputStream(Files.readAllBytes(Path.of("src/test/resources", name))));
        return part;
    }

    /** Posts the form with the csv file <b>name</b>, from the page of the language <b>lang</b> */
    private void post(String name, String lang) throws Exception {
        final Part part = csvPart(name);
        when(request.getParts()).thenReturn(List.of(part));
        // The lang cookie chooses the language of the alert texts.
        when(request.getCookies()).thenReturn(new Cookie[]{new Cookie("lang", lang)});
        new ImportServlet().doPost(request, response);
        verify(response).sendRedirect("bookingimport.jsp");
    }

    @Test
    void englishUploadEndsInSuccessAndStoresTheFields() throws Exception {
        post("stripe.csv", "en");
        verify(session).setAttribute("alert-type", "success");
        verify(session).setAttribute("alert-head", "Successfully imported into CydaTra!");
        // stripe.csv yields five bookings: payments, fees and a refund.
        assertEquals(5, api.entries.size());

        // the page fills the fields in again from the cookies, the key is not stored
        final var cookies = ArgumentCaptor.forClass(Cookie.class);
        // Collects every cookie added, in order, to build the request the page would send next.
        verify(response, atLeastOnce()).addCookie(cookies.capture());
        final HttpServletRequest page = mock(HttpServletRequest.class);
        when(page.getCookies()).thenReturn(cookies.getAllValues().toArray(new Cookie[0]));
        // Reading them with getCookieValue decodes them as the page would.
        assertEquals("Invoice Number", WebUtils.getCookieValue(page, "invoiceField"));
        assertEquals(api.url(), WebUtils.getCookieValue(page, "organisationName"));
        assertTrue(cookies.getAllValues().stream().noneMatch(c -> c.getName().equals("organisationKey")));
    }

    @Test
    void germanUploadEndsInGermanError() throws Exception {
        post("unknown.csv", "de");
        verify(session).setAttribute("alert-type", "danger");
        verify(session).setAttribute("alert-head", "Beim Importieren ist ein Fehler aufgetreten!");
        // Each message is prefixed with a bold label and ended with <br>, in German because of the
        // de cookie.
        verify(session).setAttribute("alert-message", "<strong>Fehler: </strong> Das Stream-Layout konnte nicht ermittelt werden.<br>"
                + "<strong>Fehler: </strong> Keine gültige Stripe-, PayPal-, SumUp- oder Payrexx-csv-Datei.<br>");
    }

    @Test
    void concurrentUploadsKeepTheirOwnKey() throws Exception {
        // the first upload waits for the fields of a second one, sent at the same time with a wrong key
        final var servlet = new ImportServlet();
        // firstWaits lets the main thread post the second request only once the first is inside
        // getParts; secondRead holds the first there until the second reaches getParts, or for at
        // most one second.
        final var firstWaits = new CountDownLatch(1);
        final var secondRead = new CountDownLatch(1);
        final Part part = csvPart("stripe.csv");
        when(request.getParts()).thenAnswer(i -> {
            firstWaits.countDown();
            secondRead.await(1, TimeUnit.SECONDS);
            return List.of(part);
        });
        final HttpServletRequest second = mock(HttpServletRequest.class);
        when(second.getSession()).thenReturn(mock(HttpSession.class));
        // The second request copies every parameter of the first except the key, which is wrong.
        when(second.getParameter(anyString())).thenAnswer(i -> i.getArgument(0).equals("organisationKey") ? "wrong" : request.getParameter(i.getArgument(0)));
        when(second.getParts()).thenAnswer(i -> {
            secondRead.countDown();
            // No parts, so the second post has nothing to import.
            return List.of();
        });

        final var first = new FutureTask<>(() -> {
            servlet.doPost(request, response);
            return null;
        });
        new Thread(first).start();
        firstWaits.await();
        servlet.doPost(second, mock(HttpServletResponse.class));
        // get rethrows, wrapped, any exception thrown in the first thread.
        first.get();
        // Success and five entries show the first upload used its own key, not the wrong one read
        // meanwhile.
        verify(session).setAttribute("alert-type", "success");
        assertEquals(5, api.entries.size());
    }

    @Test
    void invalidInputImportsNothing() throws Exception {
        // A non-number, a negative number and a missing value must each be refused.
        for (String revenue : Arrays.asList("abc", "-3200", null)) {
            when(request.getParameter("revenue")).thenReturn(revenue);
            new ImportServlet().doPost(request, response);
        }
        verify(session, times(3)).setAttribute("alert-message", "Failed to validate input parameter, please try again!");
        // A refused form stores no cookies, never reads the file parts and never contacts the
        // server.
        verify(response, never()).addCookie(any());
        verify(request, never()).getParts();
        assertEquals(0, api.requests);
    }
}
