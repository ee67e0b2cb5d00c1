/*
 * Integration tests that build criteria and sort orders, run them through Example.find against the
 * four sample customers, and compare the matched names. Rows are stored once before all tests and
 * only read, so the static EntityManager is shared by every test. Results are sorted by name so
 * the checks ignore row order, except in sorting, where the order is what the test checks.
 */
package com.zalletra.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalletra.search.example.Customer;
import com.zalletra.search.example.Example;

/**
 * Runs the generated JPQL with Hibernate on in-memory H2 against Example's sample rows: Alice
 * Smith, Bob Stone, alice jones and Carol_X.
 */
class TableQueryTest {

    private static EntityManagerFactory emf;
    private static EntityManager em;

    @BeforeAll
    static void storeRows() {
        emf = Persistence.createEntityManagerFactory("search");
        em = emf.createEntityManager();
        Example.storeSampleRows(em);
    }

    @AfterAll
    static void close() {
        em.close();
        emf.close();
    }

    /**
     * Alias x matches the alias Example.find gives Customer in its JPQL.
     */
    private static TableCriteria criteria(String attributeName, String value) {
        TableCriteria crit = new TableCriteria(attributeName, value);
        crit.setTableAlias("x");
        return crit;
    }

    private static List<String> names(TableCriteria... crits) throws InvalidSearchCriteria {
        TableQuery tableQuery = new TableQuery();
        tableQuery.setTableCriteria(Arrays.asList(crits));
        return names(tableQuery);
    }

    private static List<String> names(TableQuery tableQuery) throws InvalidSearchCriteria {
        return Example.find(em, tableQuery).stream().map(Customer::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void textSearch() throws InvalidSearchCriteria {
        // Matching is case-sensitive by default, so "alice" misses Alice Smith; quotes demand the
        // whole value, so "Bob" finds nothing; _ and % act as LIKE wildcards.
        assertEquals(List.of("alice jones"), names(criteria("name", "alice")));
        assertEquals(List.of("Bob Stone"), names(criteria("name", "\"Bob Stone\"")));
        assertEquals(List.of(), names(criteria("name", "\"Bob\"")));
        assertEquals(List.of("Bob Stone"), names(criteria("name", "_o%e")));
        // A bar ORs terms and a space ANDs them: Alice Smith has both i and S, Bob Stone has only
        // S, and alice jones has only i.
        assertEquals(List.of("Alice Smith", "Bob Stone", "alice jones"), names(criteria("name", "i | S")));
        assertEquals(List.of("Alice Smith"), names(criteria("name", "i S")));
        TableCriteria ignoreCase = criteria("name", "ALICE");
        ignoreCase.setCaseInsensitive(true);
        assertEquals(List.of("Alice Smith", "alice jones"), names(ignoreCase));
    }

    @Test
    void nullKeywords() throws InvalidSearchCriteria {
        // The keyword is trimmed, and NULL matches both Bob Stone's null nickname and alice
        // jones's empty one; NOT_NULL finds the two rows that have text.
        assertEquals(List.of("Bob Stone", "alice jones"), names(criteria("nickname", " NULL ")));
        assertEquals(List.of("Alice Smith", "Carol_X"), names(criteria("nickname", "NOT_NULL")));
        // Outside STRING mode there is no comparison with '', which an int column would refuse.
        TableCriteria age = criteria("age", "NULL");
        age.setSearchModeToInt();
        // Age is a primitive int, so nothing matches.
        assertEquals(List.of(), names(age));
    }

    @Test
    void ranges() throws InvalidSearchCriteria {
        // Bounds are inclusive, an open end leaves that side unbounded, and a range with neither
        // bound is rejected.
        TableCriteria between = criteria("age", "30..45");
        between.setSearchModeToInt();
        assertEquals(List.of("Alice Smith", "Bob Stone"), names(between));
        TableCriteria from = criteria("age", "45..");
        from.setSearchModeToInt();
        assertEquals(List.of("Bob Stone", "Carol_X"), names(from));
        TableCriteria upTo = criteria("age", "..30");
        upTo.setSearchModeToInt();
        assertEquals(List.of("Alice Smith", "alice jones"), names(upTo));
        assertThrows(AdvancedSearchException.class, () -> names(criteria("age", "..")));
    }

    @Test
    void typedValues() throws InvalidSearchCriteria {
        TableCriteria age = criteria("age", "30");
        age.setSearchModeToInt();
        assertEquals(List.of("Alice Smith"), names(age));
        TableCriteria status = criteria("status", "CLOSED");
        // The function turns the text into a Customer.Status before binding.
        status.setSearchModeToEnum(Customer.Status::valueOf);
        assertEquals(List.of("Bob Stone", "Carol_X"), names(status));
        TableCriteria joined = criteria("joined", "2024-03-02..2024-03-04");
        joined.setSearchModeToDate();
        // Bob Stone, who joined on 03-02 at 02:00, still matches, while Carol_X on 03-05 falls
        // outside the range.
        assertEquals(List.of("Bob Stone", "alice jones"), names(joined));

        TableCriteria notANumber = criteria("age", "abc");
        notANumber.setSearchModeToInt();
        // Text that int mode cannot parse becomes InvalidSearchCriteria, with the
        // NumberFormatException as its cause.
        InvalidSearchCriteria ex = assertThrows(InvalidSearchCriteria.class, () -> names(notANumber));
        assertEquals("Invalid search criteria for [age] abc", ex.getMessage());
        assertInstanceOf(NumberFormatException.class, ex.getCause());
    }

    @Test
    void timestampWholeDays() throws InvalidSearchCriteria {
        // Offset 180 moves the day 2024-03-01 to [03-01 03:00, 03-02 03:00].
        TableCriteria day = criteria("joined", "2024-03-01");
        day.setSearchModeToTimestamp(180);
        // Alice Smith at 03-01 10:00 and Bob Stone at 03-02 02:00 both fall before 03-02 03:00, so
        // Bob counts as 03-01.
        assertEquals(List.of("Alice Smith", "Bob Stone"), names(day));
        // The range's end day is whole: [03-03 12:00, 03-05 12:00].
        TableCriteria days = criteria("joined", "2024-03-03..2024-03-04");
        days.setSearchModeToTimestamp(720);
        // alice jones at 03-03 23:30 and Carol_X at 03-05 10:00 fall inside the range; the other
        // two are earlier.
        assertEquals(List.of("Carol_X", "alice jones"), names(days));
    }

    @Test
    void severalCriteriaAreAnded() throws InvalidSearchCriteria {
        TableQuery tableQuery = new TableQuery();
        tableQuery.setTableCriteria(List.of(criteria("name", "i"), criteria("name", "S")));
        // Each condition is parenthesised and ANDed, and its parameter is named by attribute and
        // list position, hence name_0 and name_1.
        assertEquals("(x.name LIKE :name_0) AND (x.name LIKE :name_1) ", tableQuery.generateWhereClause(false));
        assertEquals(List.of("Alice Smith"), names(tableQuery));
    }

    @Test
    void sorting() throws InvalidSearchCriteria {
        SortingInfo byStatus = new SortingInfo("status", SortType.asc);
        byStatus.setTableAlias("x");
        SortingInfo byAge = new SortingInfo("age", SortType.desc);
        byAge.setTableAlias("x");
        TableQuery tableQuery = new TableQuery();
        tableQuery.setSortingInfos(List.of(byStatus, byAge));
        assertEquals("x.status asc,x.age desc", tableQuery.generateOrderByClause(false));
        // Status ascending puts ACTIVE first, then age descending orders each group: Alice Smith
        // 30, alice jones 22, Carol_X 60, Bob Stone 45.
        assertEquals(List.of("Alice Smith", "alice jones", "Carol_X", "Bob Stone"),
                Example.find(em, tableQuery).stream().map(Customer::getName).collect(Collectors.toList()));
    }

    @Test
    void attributeNamesAreChecked() {
        // Dots and underscores pass, but parentheses, spaces and commas are refused by both
        // setters and constructors, since these names are written into the JPQL text.
        new TableCriteria().setAttributeName("customer.zip_code");
        assertThrows(AdvancedSearchException.class, () -> new TableCriteria().setAttributeName("name) OR (1=1"));
        assertThrows(AdvancedSearchException.class, () -> new SortingInfo().setAttributeName("age desc, x.name"));
        assertThrows(AdvancedSearchException.class, () -> new TableCriteria("name) OR (1=1", "a"));
        assertThrows(AdvancedSearchException.class, () -> new SortingInfo("age desc, x.name", SortType.asc));
    }
}
