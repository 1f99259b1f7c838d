package com.garsavex.migration;

/**
 * A migration failure that stops all later migrations (MigrationManager rethrows it) instead of
 * being retried at the next start.
 */
public class UnrecovarableMigrationException extends Exception {

    public UnrecovarableMigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
