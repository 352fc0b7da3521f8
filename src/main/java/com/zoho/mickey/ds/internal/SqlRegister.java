package com.zoho.mickey.ds.internal;

import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.ValueSupplier;

import java.util.function.Predicate;

import lombok.Value;
import lombok.experimental.Accessors;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Accessors(fluent = true)
public class SqlRegister {

    /**
     * Chooses which Meta this registration applies to; priority decides among several matches.
     */
    Predicate<Meta> matcher;

    int priority;

    ValueSupplier<?, ?> valueSupplier;

}
