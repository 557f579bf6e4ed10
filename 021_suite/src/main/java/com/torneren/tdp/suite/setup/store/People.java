/*
 * Spring Data repository for person rows, keyed by the subject string.
 */
package com.torneren.tdp.suite.setup.store;

import org.springframework.data.jpa.repository.JpaRepository;

public interface People extends JpaRepository<Person, String> {

}
