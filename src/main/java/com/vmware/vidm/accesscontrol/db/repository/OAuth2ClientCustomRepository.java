/*
 * Declares save and update operations for OAuth2 client rows that keep the client's rule-set
 * associations in line with it, plus the step that retires a client's primary secret.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientDb;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;

import jakarta.annotation.Nonnull;

/**
 * Custom repository for saving OAuth2Client with RuleSets
 */
@Nonnull
public interface OAuth2ClientCustomRepository {

    OAuth2ClientDb saveOAuth2ClientWithRuleSets(OAuth2ClientDb oAuth2Client);

    OAuth2ClientDb updateOauth2ClientWithRuleSets(OAuth2ClientDb oAuth2Client);

    /**
     * Takes the model type, which the implementation requires to be an OAuth2ClientDb at runtime.
     */
    OAuth2ClientDb updateOAuth2ClientRetirePrimarySecretAndDelete(OAuth2Client oAuth2Client);
}
