package com.zoho.mickey.ds;

import java.util.function.UnaryOperator;

import lombok.NonNull;

/**
 * Represents a transformation that operates on a {@link Record} and returns a record with type {@link Record}
 * <p>
 * This interface extends {@link UnaryOperator} to work specifically with {@link Record} objects.
 * Transformers can be chained: with {@link #compose(Transformer)} the {@code before} transformer is applied first
 * and its result is passed as input to the current transformer, while with {@link #andThen(Transformer)}
 * the current transformer is applied first.
 *
 * </p>
 * @see UnaryOperator
 * @see Transformer#compose(Transformer)
 * @see Transformer#andThen(Transformer)
 * @see Transformers
 */
@FunctionalInterface
public interface Transformer extends UnaryOperator<Record> {
    /**
     * Creates a transformer with applying this function as a first step
     * followed by the given {@code after} transformer.
     *
     * <pre>
     * {@code
     * UnaryOperator<Record> after = record -> ...;
     * Transformer combined = record -> (Record) after.apply(this.apply(record));
     * }
     * </pre>
     *
     * @param after The transformer to execute after {@code this} transformer
     * @return A new {@link Transformer} that applies this transformer first,
     * then applies {@code after}
     */
    default Transformer andThen(@NonNull Transformer after) {
        // Runs this transformer first, then hands its result to after; a null from this step
        // reaches after unchanged.
        return r -> after.apply(apply(r));
    }

    /**
     * Creates a transformer with applying the {@code before} transformer as a first step
     * followed by the this transformer.
     * <pre>
     * {@code
     * UnaryOperator<Record> before = record -> ...;
     * Transformer combined = record -> (Record) this.apply(before.apply(record));
     * }
     * </pre>
     *
     * @param before The transformer to execute before {@code this} transformer
     * @return A new {@link Transformer} that applies {@code before} first,
     * then this transformer
     */
    default Transformer compose(@NonNull Transformer before) {
        // Mirror of andThen: before runs first, so a.compose(b) behaves like b.andThen(a).
        return r -> apply(before.apply(r));
    }

    /**
     * Returns a transformer that always returns its input argument.
     *
     * @return An identity transformer
     */
    static Transformer identity() {
        // Returns the same record instance, not a copy.
        return r -> r;
    }
}
