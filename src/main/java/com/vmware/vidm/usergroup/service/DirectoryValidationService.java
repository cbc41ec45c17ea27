/*
 * Validates a directory before it is saved or updated, as a new directory or against an existing
 * one, and optionally as a restricted directory. The overloads without isRestricted pass false to
 * the full forms.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.business.Directory;

import jakarta.validation.Valid;

import java.util.concurrent.CompletableFuture;

public interface DirectoryValidationService {

    /**
     * Handles a directory that has no existing stored version to compare against.
     */
    CompletableFuture<Directory> validateDirectory(@Valid Directory directoryToValidate,
                                  boolean isRestricted);
    default CompletableFuture<Directory> validateDirectory(@Valid Directory directoryToValidate) {
        return validateDirectory(directoryToValidate, false);
    }

    default CompletableFuture<Directory> validateDirectory(@Valid Directory directoryToValidate,
                                  Directory existingDirectory) {
        return validateDirectory(directoryToValidate, existingDirectory, false);
    }

    /**
     * Form for an update: the candidate is checked against the existing stored directory.
     */
    CompletableFuture<Directory> validateDirectory(@Valid Directory directoryToValidate,
                                  Directory existingDirectory,
                                  boolean isRestricted);
}
