/*
 * Checked exception whose message names the attribute and the rejected value, e.g. "Invalid search
 * criteria for [age] abc", and which keeps the parse failure as its cause.
 */
package com.zalletra.search;

/**
 * Thrown by TableQuery.applyParameter when a criterion's value cannot be translated or bound.
 */
@SuppressWarnings("serial")
public class InvalidSearchCriteria extends Exception {

    public InvalidSearchCriteria(String attributeName, String value, Throwable cause) {
        super("Invalid search criteria for [" + attributeName + "] " + value, cause);
    }

}
