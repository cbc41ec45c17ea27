/*
 * Gives CRUD access to calculator configurations keyed by their type string, using only the
 * methods JpaRepository provides.
 */
package com.vmware.vidm.calculators.runtime.rds.repositories;

import com.vmware.vidm.calculators.runtime.rds.entities.CalculatorConfigurationDb;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CalculatorConfigurationRepository extends JpaRepository<CalculatorConfigurationDb, String> {
}
