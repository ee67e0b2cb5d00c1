/*
 * Collects search criteria and sort keys, assembles them into WHERE and ORDER BY text for a
 * javax.persistence Query, then binds the parameters the criteria produced. generateWhereClause
 * must run before applyParameter, because each criteria fills its parameter map only while its
 * clause is generated.
 */
package com.zalletra.search;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;

public class TableQuery {

    private List<TableCriteria> tableCriteria = new ArrayList<>();
    private List<SortingInfo> sortingInfos = new ArrayList<>();
    private int utcMinuteOffset;

    public List<TableCriteria> getTableCriteria() {
        return tableCriteria;
    }

    public int getUtcMinuteOffset() {
        return utcMinuteOffset;
    }

    public void setTableCriteria(List<TableCriteria> tableCriteria) {
        this.tableCriteria = tableCriteria;
    }

    public List<SortingInfo> getSortingInfos() {
        return sortingInfos;
    }

    public void setSortingInfos(List<SortingInfo> sortingInfos) {
        this.sortingInfos = sortingInfos;
    }

    public String generateOrderByClause() {
        return generateOrderByClause(true);
    }

    /**
     * Joins keys with commas and strips the last one, giving " ORDER BY c.name asc,c.id desc"; a
     * null or empty list gives "".
     */
    public String generateOrderByClause(boolean withOrderPrefix) {
        if (sortingInfos != null && !sortingInfos.isEmpty()) {
            String result = withOrderPrefix ? " ORDER BY " : "";
            for (SortingInfo si : sortingInfos) {
                result += si.generateClause() + ",";
            }

            result = removeEnd(result, ",");
            return result;
        }

        return "";
    }

    public String generateWhereClause(boolean withWherePrefix) {
        if (tableCriteria != null && !tableCriteria.isEmpty()) {
            String whereClause = "";
            int counter = 0;
            // The running counter gives each criteria its own index, so two filters on the same
            // attribute get distinct parameter names.
            for (TableCriteria crit : tableCriteria) {
                whereClause += crit.generateClause(counter++) + " AND ";
            }
            // Trimming first lets removeEnd strip the final AND. Two criteria give "(a LIKE :a_0)
            // AND (b=:b_1) ", keeping one trailing space.
            whereClause = whereClause.trim();
            whereClause = removeEnd(whereClause, "AND");

            if (withWherePrefix) {
                whereClause = " WHERE " + whereClause;
            }
            return whereClause;
        } else {
            return "";
        }
    }

    /**
     * Each raw string goes through its criteria's translator before binding. Any failure, whether
     * from parsing or from setParameter, is rethrown as InvalidSearchCriteria carrying the
     * attribute and the raw value.
     */
    public void applyParameter(Query query) throws InvalidSearchCriteria {
        for (TableCriteria crit : tableCriteria) {
            for (String attr : crit.getParameterMap().keySet()) {
                try {
                    query.setParameter(attr, crit.getParameterTranslator().apply(crit.getParameterMap().get(attr)));
                } catch (Exception ex) {
                    throw new InvalidSearchCriteria(crit.getAttributeName(), crit.getParameterMap().get(attr), ex);
                }
            }
        }
    }

    public String removeEnd(String str, String remove) {
        if (isEmpty(str) || isEmpty(remove)) {
            return str;
        }
        if (str.endsWith(remove)) {
            return str.substring(0, str.length() - remove.length());
        }
        return str;
    }

    public boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }
}
