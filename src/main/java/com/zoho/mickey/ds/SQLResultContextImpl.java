/*
 * Holds the SQL text, its bound arguments and the resulting ResultSet as private final fields.
 * Lombok's all-args constructor takes them in the declared order (sql, args, resultSet), and the
 * SQLResultCtx accessors return them as stored.
 */
package com.zoho.mickey.ds;

import java.sql.ResultSet;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * An internal implementation of {@link SQLResultCtx}
 *
 * @see SQLResultCtx
 * @see Resultants
 */
@ToString
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
class SQLResultContextImpl implements SQLResultCtx {
    String sql;
    List<Object> args;
    ResultSet resultSet;

    @Override
    public String sql() {
        return sql;
    }

    @Override
    public List<Object> args() {
        return args;
    }

    @Override
    public ResultSet resultSet() {
        return resultSet;
    }
}
