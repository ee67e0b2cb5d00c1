/*
 * JPA entity whose fields are the columns the search tests filter and sort on.
 */
package com.zalletra.search.example;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The example's entity: what a caller's table looks like to the library.
 */
@Entity
public class Customer {

    public enum Status {
        ACTIVE,
        CLOSED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String nickname;
    /**
     * Primitive int, so the column never holds null.
     */
    private int age;
    /**
     * Stored as the constant's name, so sorting by status compares the text ACTIVE and CLOSED.
     */
    @Enumerated(EnumType.STRING)
    private Status status;
    /**
     * Keeps the time of day, which is why day searches must span whole days.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date joined;

    /**
     * No-argument constructor that JPA uses to build loaded rows.
     */
    protected Customer() {
    }

    public Customer(String name, String nickname, int age, Status status, Date joined) {
        this.name = name;
        this.nickname = nickname;
        this.age = age;
        this.status = status;
        this.joined = joined;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + nickname + ", " + age + ", " + status + ", " + joined + ")";
    }
}
