/*
 * Spring Data repository for the installation entity, keyed by its string id.
 */
package com.torneren.tdp.suite.setup.store;

import org.springframework.data.jpa.repository.JpaRepository;

public interface Installations extends JpaRepository<Installation, String> {

}
