/*
 * Runs a list of SQL statements, either read from a string resource and split on a separator or
 * passed in directly, inside one SQLite transaction on the helper's writable database. A
 * standalone begin statement and a standalone commit or end statement in the list are skipped,
 * because this class opens and closes the transaction itself. Any exception from a statement rolls
 * everything back and is rethrown as an unrecoverable migration error.
 */
package com.garsavex.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.database.DBHelperFactory;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Used for simple migration handlers which don't need to run a lot of code to migrate but instead only
 * execute SQL statement(s). Implementation class just needs to call the <code>call</code> method of this class.
 *
 */
class ExecuteSimpleSqlStringMigration implements Callable<Void> {

    /**
     * Matching uses find, so this text may appear anywhere within a statement. Only the first
     * matching statement is skipped; any later match falls through and is executed.
     */
    private static final Pattern BEGIN_PATTERN = Pattern.compile("begin( deferred| immediate| exclusive)?( transaction)?;", Pattern.CASE_INSENSITIVE);

    private static final Pattern END_PATTERN = Pattern.compile("(end|commit)( transaction)?;", Pattern.CASE_INSENSITIVE);

    private final String[] statements;

    private final String errorMessage;

    ExecuteSimpleSqlStringMigration(int resourceId, String errorMessage, Context context) {
        this(resourceId, "===STMT_DELIMITER===", errorMessage, context);
    }

    ExecuteSimpleSqlStringMigration(int resourceId, String statementsSeparator, String errorMessage, Context context) {
        // String.split treats the separator as a regular expression and drops trailing empty
        // pieces.
        this(context.getString(resourceId).split(statementsSeparator), errorMessage);
    }

    ExecuteSimpleSqlStringMigration(String[] statements, String errorMessage) {
        this.statements = statements;
        this.errorMessage = errorMessage;
    }

    @Override
    public Void call() throws Exception {
        SQLiteDatabase database = DBHelperFactory.getHelper().getWritableDatabase();
        boolean hasBegin = false;
        boolean hasEnd = false;
        Exception exception = null;
        try {
            database.beginTransaction();
            for (String statement : statements) {
                if (!hasBegin && BEGIN_PATTERN.matcher(statement).find()) {
                    hasBegin = true;
                } else if (!hasEnd && END_PATTERN.matcher(statement).find()) {
                    hasEnd = true;
                } else {
                    database.execSQL(statement);
                }
            }
        } catch (Exception e) {
            exception = e;
        }
        // Success is marked only when every statement ran, so endTransaction commits in that case
        // and rolls back otherwise.
        if (exception == null) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
        if (exception == null) {
             return null;
        } else {
            // MigrationManager rethrows this type instead of logging it, so a failed script stops
            // every later migration in the run.
            throw new UnrecovarableMigrationException(errorMessage, exception);
        }
    }
}
