/*
 * Validates a comma-separated list of email addresses. A blank value passes. When the feature flag
 * says to skip enforcement, the value also passes with no checks at all. Otherwise the whole
 * string's length and the entry count are checked, and then each trimmed entry is checked. A valid
 * entry has exactly one '@', a local part of allowed characters with no leading, trailing or
 * doubled dot, and a domain of dot-separated labels made of letters, digits and hyphens. The first
 * failure returns false, with no logging and no message added to the context.
 */
package com.vmware.vidm.common.validations;

import com.vmware.vidm.common.validations.utils.ValidationFlagsProvider;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Validator class for {@link EmailListConstraint} annotation
 */
public class EmailListConstraintValidator implements ConstraintValidator<EmailListConstraint, String> {
    
    /**
     * This fixed cap applies separately to the local part, the domain, and each domain label; it
     * is independent of the annotation's max, which bounds the whole list.
     */
    private static final int MAX_LENGTH = 1024;
    private int maxLength;
    private int maxEmails;
    private String featureFlag;
    
    @Override
    public void initialize(EmailListConstraint constraintAnnotation) {
        maxLength = constraintAnnotation.max();
        maxEmails = constraintAnnotation.maxEmails();
        featureFlag = constraintAnnotation.flag();
    }
    
    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        
        // Unlike the other validators, a skipped flag returns before any check, so nothing is
        // logged either.
        if (ValidationFlagsProvider.getInstance().shouldSkipEnforcement(featureFlag)) {
            return true;
        }
        
        // The raw string is measured, including spaces around commas.
        if (value.length() > maxLength) {
            return false;
        }
        
        // Split on commas, ignoring surrounding whitespace
        String[] emails = value.split("\\s*,\\s*");
        if (emails.length > maxEmails) {
            return false;
        }
        
        // Early return on first invalid email
        for (String email : emails) {
            String trimmedEmail = email.trim();
            if (trimmedEmail.isEmpty()) {
                return false;
            }
            if (!isValidSingleEmail(trimmedEmail)) {
                return false;
            }
        }
        
        return true;
    }
    
    private boolean isValidSingleEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return false;
        }
        
        // Exactly one '@' is required
        long atCount = email.chars().filter(ch -> ch == '@').count();
        if (atCount != 1) {
            return false;
        }
        
        // Split into local and domain parts
        String[] parts = email.split("@", 2);
        // With exactly one '@', the limit-2 split always yields two elements; "@x.com" gives an
        // empty local part, which is rejected just below.
        String localPart = parts[0];
        String domainPart = parts[1];
        
        // Length checks
        if (localPart.isEmpty() || localPart.length() > MAX_LENGTH) {
            return false;
        }
        if (domainPart.isEmpty() || domainPart.length() > MAX_LENGTH) {
            return false;
        }
        
        // Validate local part
        if (!isValidLocalPart(localPart)) {
            return false;
        }
        
        // Validate domain part
        return isValidDomainPart(domainPart);
    }
    
    private boolean isValidLocalPart(String localPart) {
        if (localPart.isEmpty()) {
            return false;
        }
        
        // Quick checks for common invalid patterns
        if (localPart.contains("..") || localPart.startsWith(".") || localPart.endsWith(".")) {
            return false;
        }
        
        // Single pass character validation
        for (char c : localPart.toCharArray()) {
            // Character.isLetterOrDigit accepts non-ASCII letters and digits too, so a local part
            // such as "josé" passes.
            if (!isValidEmailChar(c)) {
                return false;
            }
        }
        
        return true;
    }
    
    private boolean isValidDomainPart(String domainPart) {
        if (domainPart.isEmpty()) {
            return false;
        }
        
        // Quick structural checks
        if (!hasValidDomainStructure(domainPart)) {
            return false;
        }
        
        // Validate each label
        String[] labels = domainPart.split("\\.");
        // The structure check runs first, so splitting on dots yields no empty labels. No dot is
        // required, so "user@localhost" passes as one label.
        return areAllDomainLabelsValid(labels);
    }
    
    /**
     * Checks if the domain part has valid structure (no double dots, not starting/ending with dots).
     */
    private boolean hasValidDomainStructure(String domainPart) {
        return !domainPart.contains("..") && !domainPart.startsWith(".") && !domainPart.endsWith(".");
    }
    
    /**
     * Checks if all domain labels are valid.
     */
    private boolean areAllDomainLabelsValid(String[] labels) {
        for (String label : labels) {
            if (!isValidDomainLabel(label)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks if a single domain label is valid.
     */
    private boolean isValidDomainLabel(String label) {
        // Each label is capped at MAX_LENGTH (1024), not at any shorter DNS label limit.
        if (label.isEmpty() || label.length() > MAX_LENGTH) {
            return false;
        }
        if (label.startsWith("-") || label.endsWith("-")) {
            return false;
        }
        
        return hasValidDomainLabelCharacters(label);
    }
    
    /**
     * Checks if all characters in a domain label are valid.
     */
    private boolean hasValidDomainLabelCharacters(String label) {
        for (char c : label.toCharArray()) {
            if (!isValidDomainChar(c)) {
                return false;
            }
        }
        return true;
    }
    
    private boolean isValidEmailChar(char c) {
        // '.' is allowed here because dot placement is already checked in isValidLocalPart; '@' is
        // absent, though a second '@' could not reach this point anyway.
        return Character.isLetterOrDigit(c) || "!#$%&'*+-/=?^_`{|}~.()".indexOf(c) >= 0;
    }
    
    private boolean isValidDomainChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-';
    }
}
