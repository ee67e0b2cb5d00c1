/*
 * Shows the full path a caller takes: store the sample rows, describe the search as TableCriteria
 * and SortingInfo objects, then let find turn them into JPQL, bind the values and read the
 * results. With the sample rows, the main search keeps Alice Smith and Bob Stone, both aged 25 or
 * more, and prints Bob Stone first.
 */
package com.zalletra.search.example;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import com.zalletra.search.InvalidSearchCriteria;
import com.zalletra.search.SortType;
import com.zalletra.search.SortingInfo;
import com.zalletra.search.TableCriteria;
import com.zalletra.search.TableQuery;

/**
 * Stores a few customers in in-memory H2, then searches them as a caller of the library does.
 */
public class Example {

    public static void main(String[] args) throws InvalidSearchCriteria {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("search");
        EntityManager em = emf.createEntityManager();
        storeSampleRows(em);

        // What a client sends: names holding "i" or "S", aged 25 or more, oldest first.
        TableCriteria name = new TableCriteria("name", "i | S");
        // Alias x must match the alias that find declares for Customer.
        name.setTableAlias("x");
        TableCriteria age = new TableCriteria("age", "25..");
        age.setTableAlias("x");
        // Int mode makes "25.." a numeric lower bound instead of text matching.
        age.setSearchModeToInt();
        SortingInfo byAge = new SortingInfo("age", SortType.desc);
        byAge.setTableAlias("x");
        TableQuery tableQuery = new TableQuery();
        tableQuery.getTableCriteria().add(name);
        tableQuery.getTableCriteria().add(age);
        tableQuery.getSortingInfos().add(byAge);

        for (Customer customer : find(em, tableQuery)) {
            System.out.println(customer);
        }
        em.close();
        emf.close();
    }

    public static void storeSampleRows(EntityManager em) {
        em.getTransaction().begin();
        // Bob Stone's null nickname and alice jones's empty one test the NULL keyword, while
        // Carol_X's underscore and the join times near midnight test wildcards and day bounds.
        em.persist(new Customer("Alice Smith", "Ally", 30, Customer.Status.ACTIVE, Timestamp.valueOf("2024-03-01 10:00:00")));
        em.persist(new Customer("Bob Stone", null, 45, Customer.Status.CLOSED, Timestamp.valueOf("2024-03-02 02:00:00")));
        em.persist(new Customer("alice jones", "", 22, Customer.Status.ACTIVE, Timestamp.valueOf("2024-03-03 23:30:00")));
        em.persist(new Customer("Carol_X", "Caz", 60, Customer.Status.CLOSED, Timestamp.valueOf("2024-03-05 10:00:00")));
        em.getTransaction().commit();
    }

    /**
     * Builds the JPQL from the TableQuery, prints it, binds the values and returns the rows.
     */
    @SuppressWarnings("unchecked")
    public static List<Customer> find(EntityManager em, TableQuery tableQuery) throws InvalidSearchCriteria {
        // The where clause is appended right after the alias x, and the parameters it names can be
        // bound only once the query exists, so applyParameter must follow createQuery.
        String jpql = "SELECT x FROM Customer x" + tableQuery.generateWhereClause(true) + tableQuery.generateOrderByClause();
        System.out.println(jpql);
        Query query = em.createQuery(jpql);
        tableQuery.applyParameter(query);
        return query.getResultList();
    }
}
