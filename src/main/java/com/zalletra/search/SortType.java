/*
 * Sort directions; the constant name is written as-is into ORDER BY text.
 */
package com.zalletra.search;

public enum SortType {

    asc,
    desc;
}
