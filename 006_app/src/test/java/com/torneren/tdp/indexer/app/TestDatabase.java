package com.torneren.tdp.indexer.app;

import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** The local PostgreSQL as catalog and source: every test class works in schemas of its own. */
public final class TestDatabase {

    public static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    public static final JdbcTemplate JDBC = new JdbcTemplate(new DriverManagerDataSource(URL, "postgres", ""));

    private TestDatabase() {
    }

    public static String schema(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * A small source: customers with e-mail addresses and IBANs, orders with a declared link to them and payments
     * whose link to the orders is not declared.
     */
    public static void source(String schema) {
        JDBC.execute("create schema " + schema);
        JDBC.execute("create table " + schema + ".customer (id integer primary key, name varchar(100) not null,"
                + " email varchar(200) not null unique, iban varchar(34))");
        JDBC.execute("create table " + schema + ".orders (id integer primary key,"
                + " customer_id integer not null references " + schema + ".customer (id), amount numeric(10, 2))");
        JDBC.execute("create table " + schema + ".payment (id integer primary key, order_id integer not null,"
                + " paid date)");
        JDBC.execute("insert into " + schema + ".customer select g, 'Customer ' || g,"
                + " 'person' || g || '@example.com', (array['DE89370400440532013000', 'GB82WEST12345698765432',"
                + " 'NL91ABNA0417164300', 'FR1420041010050500013M02606'])[1 + g % 4]"
                + " from generate_series(1, 200) g");
        JDBC.execute("insert into " + schema + ".orders select g, 1 + g % 200, g * 1.5 from generate_series(1, 600) g");
        JDBC.execute("insert into " + schema + ".payment select g, 1 + g % 600, date '2026-01-01' + g % 300"
                + " from generate_series(1, 900) g");
        JDBC.execute("analyze " + schema + ".customer");
        JDBC.execute("analyze " + schema + ".orders");
        JDBC.execute("analyze " + schema + ".payment");
    }

    public static void drop(String... schemas) {
        for (String schema : schemas) {
            JDBC.execute("drop schema if exists " + schema + " cascade");
        }
    }
}
