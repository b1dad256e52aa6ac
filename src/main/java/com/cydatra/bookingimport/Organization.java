package com.cydatra.bookingimport;

import java.util.Base64;

/**
 * This class is to save the name and api-key of an Organization
 */
public class Organization {
    private final String url;
    private final String authorization;
    private final String name;

    /**
     * Create new organization for <b>name</b> by encoding the <b>key</b>
     *
     * @param name {@link String} Name of the organization
     * @param key  {@link String} Api key of the organization
     */
    public Organization(String name, String key) {
        // Parse name to get the url to the organization
        this.name = name;
        // A value with a scheme is used verbatim as the base URL; otherwise it is treated as a
        // cydatra.com subdomain.
        if (name.contains("https://") || name.contains("http://"))
            // If name already includes the full url
            this.url = name;
        else
            this.url = "https://" + name + ".cydatra.com";
        // Basic auth with the key as user name and an empty password, so the encoded text is
        // "key:". getBytes uses the platform charset.
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes());
    }

    public String getUrl() {
        return url;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getName() {
        return name;
    }
}
