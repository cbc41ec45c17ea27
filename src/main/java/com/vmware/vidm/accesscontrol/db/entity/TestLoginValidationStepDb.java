/*
 * Records one step of a test login validation as a row, tied to a test login token by its numeric
 * ID. Each row holds the step type, the step's status, a message and free-form debug details
 * stored as JSON. IDs come from the database sequence named below.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStep;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepType;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.token.datastore.converter.JpaGenericJsonConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;

@Auditable
@Entity
@Table(name = "ACS_TestLoginValidationStep")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_TestLoginValidationStep_id_seq")
public class TestLoginValidationStepDb extends VersionedEntity implements TestLoginValidationStep {

  /**
   * The sequence assigns this when the row is persisted, so it is null on a new instance unless it
   * is set by hand.
   */
  private Integer id;
  /**
   * Only the token's ID is held here; no relation to a token entity is mapped.
   */
  private Integer testLoginTokenId;
  private TestLoginValidationStepStatus status;
  private TestLoginValidationStepType step;
  private String message;
  private Object debugDetails;

  @Id
  @SuppressAudit
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
  public Integer getId() {
    return id;
  }

  public void setId(
      final Integer id) {
    this.id = id;
  }

  public Integer getTestLoginTokenId() {
    return testLoginTokenId;
  }

  public void setTestLoginTokenId(Integer testLoginTokenId) {
    this.testLoginTokenId = testLoginTokenId;
  }

  /**
   * Stored as the constant's name, so renaming a constant leaves existing rows unreadable. The
   * same holds for step below.
   */
  @Enumerated(value = EnumType.STRING)
  public TestLoginValidationStepStatus getStatus() {
    return status;
  }

  public void setStatus(TestLoginValidationStepStatus status) {
    this.status = status;
  }

  @Enumerated(value = EnumType.STRING)
  public TestLoginValidationStepType getStep() {
    return step;
  }

  public void setStep(TestLoginValidationStepType step) {
    this.step = step;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Saved in the column "data" rather than in one named after the property; the converter writes
   * the object as JSON.
   */
  @Column(name = "data")
  @Convert(converter = JpaGenericJsonConverter.class)
  public Object getDebugDetails() {
    return debugDetails;
  }

  public void setDebugDetails(Object debugDetails) {
    this.debugDetails = debugDetails;
  }

  /**
   * Compares every field including id, but not the version or dates from VersionedEntity. Two
   * unsaved steps with the same content are therefore equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    TestLoginValidationStepDb that = (TestLoginValidationStepDb) o;
    return Objects.equals(id, that.id) &&
        Objects.equals(testLoginTokenId, that.testLoginTokenId) &&
        status == that.status &&
        step == that.step &&
        Objects.equals(message, that.message) &&
        Objects.equals(debugDetails, that.debugDetails);
  }

  @Override
  public int hashCode() {
    // Combines the same fields as equals with the multiplier 31, so the hash changes once the
    // sequence assigns the id.
    int result = Objects.hashCode(id);
    result = 31 * result + Objects.hashCode(testLoginTokenId);
    result = 31 * result + Objects.hashCode(status);
    result = 31 * result + Objects.hashCode(step);
    result = 31 * result + Objects.hashCode(message);
    result = 31 * result + Objects.hashCode(debugDetails);
    return result;
  }
}
