/*
 * Holds one sort key, an attribute name and a direction, and renders it as an ORDER BY fragment
 * such as "c.name desc". Names are checked whenever they are set, and the alias is optional.
 */
package com.zalletra.search;

import java.util.regex.Pattern;

public class SortingInfo {

    /**
     * Only dotted identifiers pass, each part starting with a letter, underscore or dollar,
     * because the name goes straight into the query text.
     */
    private static final Pattern ATTRIBUTE_NAME_PATTERN =
            Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");
    private String attributeName;
    private SortType direction;
    private String tableAlias = "";

    public SortingInfo() {
    }

    public SortingInfo(String attributeName, SortType direction) {
        this.attributeName = checkAttributeName(attributeName);
        this.direction = direction;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = checkAttributeName(attributeName);
    }

    private String checkAttributeName(String str) {
        if (str == null) {
            return null;
        }
        if (!ATTRIBUTE_NAME_PATTERN.matcher(str).matches()) {
            throw new AdvancedSearchException("Invalid sorting attribute [" + str + "]");
        }
        return str;
    }

    public SortType getDirection() {
        return direction;
    }

    public void setDirection(SortType direction) {
        this.direction = direction;
    }

    public void setTableAlias(String tableAlias) {
        // Stores the alias with its dot, so the default empty alias leaves the name unprefixed.
        this.tableAlias = tableAlias + ".";
    }

    public String generateClause() {
        return tableAlias + attributeName + " " + direction.name();
    }
}
