package com.cydatra.bookingimport.web;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the {@link ImportServlet} and its pages
 */
public final class WebUtils {
    /**
     * Cookies are kept for a year
     */
    private static final int COOKIE_AGE = 60 * 60 * 24 * 365;

    private WebUtils() {
    }

    /**
     * @return the decoded value of the cookie <b>name</b>, or null if the request has none
     */
    public static String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue() == null ? null : URLDecoder.decode(cookie.getValue(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Adds the <b>cookies</b> to the response, their values encoded so that every character may be stored
     */
    public static void setCookies(HttpServletResponse response, Cookie[] cookies) {
        for (Cookie cookie : cookies) {
            cookie.setValue(isNullOrEmpty(cookie.getValue()) ? "" : URLEncoder.encode(cookie.getValue(), StandardCharsets.UTF_8));
            cookie.setMaxAge(COOKIE_AGE);
            response.addCookie(cookie);
        }
    }

    /**
     * An account number is a positive number
     */
    public static boolean isAccountValid(double account) {
        return account > 0;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
