package com.zoho.mickey.ds.internal;

import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.QueryValueSupplier;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.Accessors;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Accessors(fluent = true)
public class QueryRegister {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * Chooses which Meta this registration applies to; priority decides among several matches.
     */
    Predicate<Meta> matcher;

    int priority;

    QueryValueSupplier<?, ?> valueSupplier;

    /**
     * Registration order; it orders registers of equal priority, so none is taken for a duplicate.
     */
    @EqualsAndHashCode.Exclude
    long order = SEQUENCE.incrementAndGet();

}
