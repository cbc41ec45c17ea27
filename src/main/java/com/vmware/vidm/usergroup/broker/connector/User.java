/*
 * A serializable user record holding an external id, a formatted display string, a mail address
 * and an admin flag. The public constructors build the display string as "Last, First (Username)"
 * and put a placeholder in for each blank part. A private no-arg constructor lets Jackson create
 * instances, and on that path the user string is taken as it is.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {
  private String userId;
  private String user;
  private String mail;
  /**
   * Defaults to false. Only the six-argument constructor or setAdmin changes it.
   */
  private boolean isAdmin = false;

  /**
   * The format of user string is "Last, First (Username)".
   */
  public User(final String firstName, final String lastName, final String username,
    final String mail, final String externalId) {
    // The external id becomes userId; the separate first, last and username values are not kept.
    this.userId = externalId;
    this.user = createDisplayName(firstName, lastName, username);
    this.mail = mail;
  }

  public User(final String firstName, final String lastName, final String username,
    final String mail, final String externalId, final boolean isAdmin) {
    // Delegates first, so the display name and the other fields are set before the admin flag.
    this(firstName, lastName, username, mail, externalId);
    this.setAdmin(isAdmin);
  }

  public String getUserId() {
    return this.userId;
  }

  public void setUserId(final String userId) {
    this.userId = userId;
  }

  public String getUser() {
    return this.user;
  }

  /**
   * Replaces the display string directly, skipping the placeholder formatting the constructors
   * apply.
   */
  public void setUser(final String user) {
    this.user = user;
  }

  public String getMail() {
    return this.mail;
  }

  public void setMail(final String mail) {
    this.mail = mail;
  }

  public boolean isAdmin() {
    return this.isAdmin;
  }

  public void setAdmin(final boolean admin) {
    this.isAdmin = admin;
  }

  /**
   * isNotBlank rejects null, empty and whitespace-only text. For first "Jane", last null and
   * username "jdoe" the result is "Doe"-less: "(missing last name), Jane (jdoe)". A blank username
   * gives "... (missing username)", and the parentheses come from the format string.
   */
  private String createDisplayName(String firstName, String lastName, String userName) {
    lastName = StringUtils.isNotBlank(lastName) ? lastName : "(missing last name)";
    firstName = StringUtils.isNotBlank(firstName) ? firstName : "(missing first name)";
    userName = StringUtils.isNotBlank(userName) ? userName : "missing username";

    return lastName + ", " + firstName + " (" + userName + ")";
  }
  /**
   * Gives Jackson a no-arg constructor to deserialize with; fields then come straight from JSON
   * with no display-name formatting.
   */
  @SuppressWarnings("unused")
  private User() {
  }
}
