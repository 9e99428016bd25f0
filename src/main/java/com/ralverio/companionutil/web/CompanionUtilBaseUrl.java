package com.ralverio.companionutil.web;

/**
 * The base URL the server gives for a web API.
 */
public class CompanionUtilBaseUrl {

    /**
     * null until assigned.
     */
    public String url;
}
