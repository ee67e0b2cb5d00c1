/*
 * Turns one search filter, an attribute name plus a free-text value, into a parenthesised query
 * condition with named parameters, and later converts those parameter strings into typed values.
 * The caller sets the search mode, alias and case handling first. generateClause then trims and
 * may rewrite value, picks the null, timestamp, range or term path, and records each parameter
 * name and its string in mapParam. The translator chosen by the search mode is applied to those
 * strings only when they are bound, so clause generation must come before binding.
 */
package com.zalletra.search;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableCriteria {

    private static String WS_DATE_FORMAT = "yyyy-MM-dd";
    private static Logger log = LoggerFactory.getLogger(TableCriteria.class);
    /**
     * Micro service representation of timestamp.
     */
    private static String WS_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm";
    private String attributeName;
    private String value;

    /**
     * Only STRING and TIMESTAMP change the clause text: STRING adds empty-string checks and LIKE
     * wildcards, and TIMESTAMP turns days into minute bounds. Every other mode compares with = and
     * differs only in the parameter translator it installs.
     */
    enum SearchMode {

        INT,
        BIGDECIMAL,
        BIGINTEGER,
        STRING,
        DATE,
        TIMESTAMP,
        ENUM,
        BOOLEAN,
        DOUBLE,
        LONG
    }

    /**
     * Each constant keeps a text token that toString returns. The like and ilike variants share
     * tokens, so toString alone cannot tell a case-sensitive constant from its case-insensitive
     * twin.
     */
    public enum Operator {

        in("in"),
        not_in("not.in"),
        eq("="),
        ne("<>"),
        le("<="),
        lt("<"),
        ge(">="),
        gt(">"),
        is_null("null"),
        is_not_null("not.null"),
        like_begin("start.with"),//like_begin, like_end and like_anywhere are case sensitive
        like_end("end.with"),
        like_anywhere("contains"),
        ilike_begin("start.with"),//ilike is case-insensitive like
        ilike_end("end.with"),
        ilike_anywhere("contains");
        private String description;

        private Operator(String desc) {
            this.description = desc;
        }

        @Override
        public String toString() {
            return description;
        }
    }
    /**
     * tableAlias carries a trailing dot so it can be prefixed straight onto the attribute, while
     * oriTableAlias keeps the alias as given for getTableAlias. Both stay empty until
     * setTableAlias runs, so by default names are unprefixed.
     */
    private String tableAlias = "";
    private String oriTableAlias = "";
    /**
     * When true, term clauses wrap the column in LOWER and lowercase the bound value; range and
     * null clauses ignore it.
     */
    private boolean caseInsensitive = false;
    private Operator operator;
    /**
     * Maps each parameter name to its raw string and is filled by the clause builders, so
     * insertion order follows clause order. Entries are not cleared between calls, and a repeat
     * call with the same index overwrites keys of the same name.
     */
    private Map<String, String> mapParam = new LinkedHashMap<>();
    private SearchMode searchMode = SearchMode.STRING;
    /**
     * Minutes added to every TIMESTAMP bound; it stays 0 unless setSearchModeToTimestamp sets it.
     */
    private int utcMinuteOffset = 0;
    /**
     * Suffix such as "_3", built from the index passed to generateClause and appended to every
     * parameter name this criteria emits.
     */
    private String critIndex;

    public TableCriteria() {
    }

    public TableCriteria(String attributeName, String value) {
        this.attributeName = checkAttributeName(attributeName);
        this.value = value;
    }

    public Operator getOperator() {
        return operator;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    public void setCaseInsensitive(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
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
            throw new AdvancedSearchException("Invalid search attribute [" + str + "]");
        }
        return str;
    }

    /**
     * Input "c" stores "c." for prefixing and "c" for the getter.
     */
    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias + ".";
        this.oriTableAlias = tableAlias;
    }

    public String getTableAlias() {
        return oriTableAlias;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the live map, not a copy, so it reflects the latest generateClause call.
     */
    public Map<String, String> getParameterMap() {
        return mapParam;
    }

    /**
     * The default identity translator leaves parameters as strings, which is what STRING mode
     * binds; each setSearchModeTo method replaces it.
     */
    private Function<String, Object> parameterTranslator = new Function<String, Object>() {
        @Override
        public Object apply(String t) {
            return t;
        }
    };
    private static final String DOUBLE_DOTS = "..";
    /**
     * Accepts one or more identifiers joined by single dots, each starting with a letter,
     * underscore or dollar. "address.zip" passes, while "a..b", "1a" or "zip desc" fail. The name
     * is concatenated into the clause text, so nothing else is let through.
     */
    private static final Pattern ATTRIBUTE_NAME_PATTERN =
            Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");

    public Function<String, Object> getParameterTranslator() {
        return parameterTranslator;
    }

    /**
     * Generate the where clause of the query.
     *
     * @param critIndex criteria index or plus index. Used to make the criteria unique e.g
     * <pre>
     * Zip between '11111' and '12345'
     * </pre> is translated to <code>
     * (Zip >= :Zip_x_0 and Zip <= :Zip_x_1)
     * </code>
     * @return the clause wrapped in parentheses
     */
    public String generateClause(int critIndex) {
        // With index 2, critIndex becomes "_2", and attribute address.zip yields parameter names
        // starting with address_zip_2.
        this.critIndex = "_" + critIndex;
        // The trimmed value is written back, so later steps and getValue see it without
        // surrounding spaces.
        this.value = StringUtils.trim(value);
        // The literal NULL needs no parameter. In STRING mode, alias.name gives (alias.name IS
        // NULL OR alias.name=''); other modes get only the IS NULL test.
        if ("NULL".equals(value)) {
            String clause = tableAlias + attributeName + " IS NULL";
            if (searchMode == SearchMode.STRING) {
                clause += " OR " + tableAlias + attributeName + "=''";
            }
            return "(" + clause + ")";
        } else if ("NOT_NULL".equals(value)) {
            String clause = tableAlias + attributeName + " IS NOT NULL";
            if (searchMode == SearchMode.STRING) {
                clause += " AND " + tableAlias + attributeName + " <> ''";
            }
            return "(" + clause + ")";
        }
        /**
         * Timestamp should be handled before version with double dots
         */
        if (searchMode == SearchMode.TIMESTAMP) {
            // timestampClause turns both plain days and dotted ranges into yyyy-MM-dd HH:mm bounds
            // before delegating. Sending a TIMESTAMP value down the dotted branch directly would
            // bind bare day strings, which toTimeStamp fails to parse and turns into null.
            return timestampClause();
        } else if (value.contains(DOUBLE_DOTS)) {
            return betweenClause();
        }

        // Anything else, including a single value with no dots, is split into terms.
        return termsClause();
    }

    /**
     * Parses whole days with toDate, shifts each bound by utcMinuteOffset and rewrites value as
     * yyyy-MM-dd HH:mm text, which betweenClause then binds. Any upper bound is moved one day on
     * so it covers the whole last day. For example, with offset 420, days D..E become "D
     * 07:00..(E+1) 07:00".
     */
    private String timestampClause() {
        if (value.contains(DOUBLE_DOTS)) {
            String[] splitValues = splitValue();
            Date startTime = toDate(splitValues[0]);
            startTime = DateUtils.addMinutes(startTime, utcMinuteOffset);
            // Exactly two non-blank parts form a closed range; otherwise the side of an open range
            // is read from where the dots sit.
            if (splitValues.length == 2) {
                Date endTime = toDate(splitValues[1]);
                //Since it's equal or less-than, then add 1 day
                endTime = DateUtils.addDays(endTime, 1);
                endTime = DateUtils.addMinutes(endTime, utcMinuteOffset);
                value = timeToString(startTime) + DOUBLE_DOTS + timeToString(endTime);
                return betweenClause();
            } else {
                // Upper bound only: "..D" becomes "..(D+1) HH:mm" after the offset, giving a <=
                // condition.
                if (value.startsWith(DOUBLE_DOTS)) {
                    startTime = DateUtils.addDays(startTime, 1);
                    value = DOUBLE_DOTS + timeToString(startTime);
                    return betweenClause();
                } else if (value.endsWith(DOUBLE_DOTS)) {
                    value = timeToString(startTime) + DOUBLE_DOTS;
                    return betweenClause();
                } else {
                    throw new AdvancedSearchException("Invalid search criteria for [" + attributeName + "] " + value);
                }
            }

        } else {
            // A single day D becomes the range from D plus the offset to D+1 plus the offset; with
            // offset 0 that is "D 00:00..(D+1) 00:00".
            Date startTime = toDate(value);
            Date endTime = DateUtils.addDays(startTime, 1);
            startTime = DateUtils.addMinutes(startTime, utcMinuteOffset);
            endTime = DateUtils.addMinutes(endTime, utcMinuteOffset);
            value = timeToString(startTime) + DOUBLE_DOTS + timeToString(endTime);
            return betweenClause();

        }
    }

    /**
     * Splits on the whole ".." separator and drops blank pieces, so "..5" and "5.." both give
     * ["5"] and ".." gives an empty array.
     */
    private String[] splitValue() {
        String[] splitValues = StringUtils.splitByWholeSeparator(value, DOUBLE_DOTS);
        List<String> lst = new ArrayList<>();
        for (String val : splitValues) {
            if (StringUtils.isNotBlank(val)) {
                lst.add(val);
            }
        }
        return lst.toArray(new String[lst.size()]);
    }

    /**
     * Example: address.zip with index 0 and value "11111..12345" binds address_zip_0_0=11111 and
     * address_zip_0_1=12345. It returns (address.zip >= :address_zip_0_0 AND address.zip <=
     * :address_zip_0_1), with both ends inclusive.
     */
    private String betweenClause() {
        String[] splitValues = splitValue();
        if (splitValues == null || splitValues.length == 0) {
            throw new AdvancedSearchException("Invalid search criteria for [" + attributeName + "] " + value);
        }
        // With three or more parts, only the first two are used.
        if (splitValues.length > 1) {
            mapParam.put(attributeName.replace(".", "_") + critIndex + "_0", splitValues[0].trim());
            mapParam.put(attributeName.replace(".", "_") + critIndex + "_1", splitValues[1].trim());

            return "(" + tableAlias + attributeName + " >= :" + attributeName.replace(".", "_") + critIndex + "_0" + " AND " + tableAlias + attributeName + " <= :"
                        + attributeName.replace(".", "_") + critIndex + "_1" + ")";
        } else if (splitValues.length == 1) {
            // With one part, trailing dots mean a lower bound and leading dots an upper bound; the
            // parameter name then has no _0/_1 suffix.
            if (value.endsWith(DOUBLE_DOTS)) {
                return greaterOrEqualToValue(splitValues[0]);
            } else if (value.startsWith(DOUBLE_DOTS)) {
                return lessOrEqualToValue(splitValues[0]);
            }
        }
        throw new AdvancedSearchException("Invalid search criteria for [" + attributeName + "] " + value);
    }

    /**
     * For zip with index 1 and "..90000", this binds zip_1=90000 and returns (zip <= :zip_1);
     * greaterOrEqualToValue does the same with >=.
     */
    private String lessOrEqualToValue(String param) {
        mapParam.put(attributeName.replace(".", "_") + critIndex, param.trim());
        return "(" + tableAlias + attributeName + " <= :" + attributeName.replace(".", "_") + critIndex + ")";
    }

    private String greaterOrEqualToValue(String param) {
        mapParam.put(attributeName.replace(".", "_") + critIndex, param.trim());
        return "(" + tableAlias + attributeName + " >= :" + attributeName.replace(".", "_") + critIndex + ")";
    }

    public Collection<String> getParameterValues() {
        return mapParam.values();
    }

    /**
     * Splits value into terms and bar separators, maps each term through
     * addWildcardIfNeededAndGetOperator and joins the conditions. A single term uses the bare name
     * plus index, while several terms add a running _n suffix.
     */
    private String termsClause() {
        String clause = "";
        List<String> list = new ArrayList<>();
        // Each token is either a double-quoted phrase, kept whole with its quotes, or a run of
        // non-space characters; trailing spaces are consumed. For example, abc | "x y" d gives
        // [abc, |, "x y", d].
        Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(value);
        while (m.find()) {
            list.add(m.group(1).trim());
        }

        if (list.size() == 1) {
            String[] valOp = addWildcardIfNeededAndGetOperator(list.get(0));
            if (caseInsensitive) {
                mapParam.put(attributeName.replace(".", "_") + critIndex, valOp[0].toLowerCase());
                clause = "(LOWER(" + tableAlias + attributeName + ")" + valOp[1] + ":" + attributeName.replace(".", "_") + critIndex + ")";
            } else {
                mapParam.put(attributeName.replace(".", "_") + critIndex, valOp[0]);
                clause = "(" + tableAlias + attributeName + valOp[1] + ":" + attributeName.replace(".", "_") + critIndex + ")";
            }

        } else {
            // Tracing that list for name with index 0: abc is followed by |, so it gets OR and the
            // bar is skipped; "x y" is followed by d, so it gets AND. The result is (name LIKE
            // :name_0_0 OR name = :name_0_1 AND name LIKE :name_0_2), bound to %abc%, x y and %d%.
            // No inner parentheses are added, so the usual AND-before-OR precedence applies.
            clause = "(";
            int index = 0;
            for (int i = 0; i < list.size() - 1; i++) {
                String[] valueAndOperator = addWildcardIfNeededAndGetOperator(list.get(i));
                String conjunction = list.get(i + 1);
                if ("|".equals(conjunction)) {
                    conjunction = " OR ";
                    // Skips the bar token so it is never treated as a term; index still rises by
                    // one, keeping parameter names consecutive.
                    i++;
                } else {
                    conjunction = " AND ";
                }
                if (caseInsensitive) {
                    mapParam.put(attributeName.replace(".", "_") + critIndex + "_" + index, valueAndOperator[0].toLowerCase());
                    clause += "LOWER(" + tableAlias + attributeName + ")" + valueAndOperator[1] + ":" + attributeName.replace(".", "_") + critIndex + "_" + index + conjunction;
                } else {
                    mapParam.put(attributeName.replace(".", "_") + critIndex + "_" + index, valueAndOperator[0]);
                    clause += tableAlias + attributeName + valueAndOperator[1] + ":" + attributeName.replace(".", "_") + critIndex + "_" + index + conjunction;
                }
                index++;
            }
            // The last token is handled outside the loop because it has no following conjunction
            // and closes the parenthesis.
            String[] valueAndOperator = addWildcardIfNeededAndGetOperator(list.get(list.size() - 1));
            if (caseInsensitive) {
                mapParam.put(attributeName.replace(".", "_") + critIndex + "_" + index, valueAndOperator[0].toLowerCase());
                clause += "LOWER(" + tableAlias + attributeName + ")" + valueAndOperator[1] + ":" + attributeName.replace(".", "_") + critIndex + "_" + index + ")";
            } else {
                mapParam.put(attributeName.replace(".", "_") + critIndex + "_" + index, valueAndOperator[0]);
                clause += tableAlias + attributeName + valueAndOperator[1] + ":" + attributeName.replace(".", "_") + critIndex + "_" + index + ")";
            }
        }

        return clause;

    }

    /**
     * Returns {value to bind, operator text}. In STRING mode, an unquoted term without % or _ is
     * wrapped as %term% for a substring LIKE, and an unquoted term containing either is used as
     * the LIKE pattern as written. A quoted term has every double quote removed and is compared
     * with = unless it contains % or _.
     */
    private String[] addWildcardIfNeededAndGetOperator(String val) {
        if (searchMode == SearchMode.STRING) {
            String signOp = " LIKE ";
            if (val.startsWith("\"") && val.endsWith("\"")) {
                val = val.replace("\"", "");
                if (val.contains("%") || val.contains("_")) {
                    signOp = " LIKE ";
                } else {
                    signOp = " = ";
                }
            } else if (!val.contains("%") && !val.contains("_")) {
                val = "%" + val + "%";
            }
            return new String[]{val, signOp};
        } else {
            // Other modes bind the term unchanged with = and no surrounding spaces, as in
            // (qty=:qty_0).
            return new String[]{val, "="};
        }
    }

    /**
     * Each setSearchModeTo method pairs a mode with the translator used at binding;
     * Integer.parseInt rejects text such as 5.0, and that failure surfaces only when parameters
     * are bound.
     */
    public void setSearchModeToInt() {
        searchMode = SearchMode.INT;
        parameterTranslator = Integer::parseInt;
    }
    
    public void setSearchModeToLong() {
        searchMode = SearchMode.LONG;
        parameterTranslator = Long::parseLong;
    }
    
    public void setSearchModeToDouble() {
        searchMode = SearchMode.DOUBLE;
        parameterTranslator = Double::parseDouble;
    }

    public void setSearchModeToBigDecimal() {
        searchMode = SearchMode.BIGDECIMAL;
        parameterTranslator = param -> new BigDecimal(param);
    }

    public void setSearchModeToBigInteger() {
        searchMode = SearchMode.BIGINTEGER;
        parameterTranslator = param -> new BigInteger(param);
    }

    /**
     * DATE parameters go through toDate, so they must be yyyy-MM-dd, and a bad day throws at
     * binding.
     */
    public void setSearchModeToDate() {
        searchMode = SearchMode.DATE;
        parameterTranslator = this::toDate;
    }

    /**
     *
     * @param utcMinuteOffset The offset of the timezone in minutes. For example
     * Jakarta time is UTC + 7 then the offset is 420
     */
    public void setSearchModeToTimestamp(int utcMinuteOffset) {
        // Stores the offset used by timestampClause; the rewritten minute strings are later
        // converted by toTimeStamp.
        searchMode = SearchMode.TIMESTAMP;
        this.utcMinuteOffset = utcMinuteOffset;
        parameterTranslator = this::toTimeStamp;
    }

    /**
     * The caller supplies the conversion from text to the enum value; the clause itself uses =,
     * like the other non-string modes.
     */
    public void setSearchModeToEnum(Function<String, Object> parameterTranslator) {
        this.searchMode = SearchMode.ENUM;
        this.parameterTranslator = parameterTranslator;
    }

    public void setSearchModeToBoolean() {
        searchMode = SearchMode.BOOLEAN;
        // Only TRUE, in any letter case, maps to true; every other string, including yes or 1,
        // binds false.
        parameterTranslator = t -> "TRUE".equalsIgnoreCase(t);
    }

    /**
     * Returns null for blank input. Otherwise it parses the trimmed text as yyyy-MM-dd with
     * leniency off, so a month 13 is rejected instead of rolled over, and wraps the ParseException
     * in a RuntimeException.
     */
    private Date toDate(String yyyy_MM_dd) {
        if (StringUtils.isNotBlank(yyyy_MM_dd)) {
            try {
                yyyy_MM_dd = yyyy_MM_dd.trim();
                SimpleDateFormat sdf = new SimpleDateFormat(WS_DATE_FORMAT);
                sdf.setLenient(false);
                return sdf.parse(yyyy_MM_dd);
            } catch (ParseException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * Formats with yyyy-MM-dd HH:mm, giving the exact text toTimeStamp parses back, and turns null
     * into an empty string. A new SimpleDateFormat per call avoids sharing one instance, which
     * that class does not support across threads.
     */
    public static String timeToString(Date time) {
        if (time != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(WS_TIMESTAMP_FORMAT);
            return sdf.format(time);
        }
        return "";
    }

    /**
     * Parses yyyy-MM-dd HH:mm text. Blank input or a parse failure returns null, and the failure
     * is only logged, so a bad timestamp binds as null rather than throwing.
     */
    public Date toTimeStamp(String yyyy_MM_dd_HH_mm_ss) {
        if (StringUtils.isNotBlank(yyyy_MM_dd_HH_mm_ss)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(WS_TIMESTAMP_FORMAT);
                return sdf.parse(yyyy_MM_dd_HH_mm_ss);
            } catch (ParseException ex) {
                log.error("Failed to parse " + yyyy_MM_dd_HH_mm_ss + " as date. " + ex.getMessage(), ex);
                return null;
            }

        }
        return null;
    }
}
