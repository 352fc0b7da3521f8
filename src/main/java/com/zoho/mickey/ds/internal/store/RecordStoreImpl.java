/*
 * Makes the list-backed record store writable. The same CopyOnWriteArrayList is handed to the read
 * side, so queries and writes share one list. Every write passes its records through a structure
 * validator before they go in, and the constructor checks only the first existing record.
 */
package com.zoho.mickey.ds.internal.store;

import com.zoho.mickey.ds.Consumers;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordConsumer;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.Transformers;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import lombok.NonNull;

public class RecordStoreImpl extends ImmutableRecordStoreImpl implements RecordStore {

    private final RecordConsumer validate;

    public RecordStoreImpl(CopyOnWriteArrayList<Record> records) {
        super(records);
        validate = Consumers.validateStructure();
        if (!records.isEmpty()) {
            validate.accept(records.get(0));
        }
    }

    @Override
    public void add(@NonNull Record record) {
        validate.accept(record);
        records.add(record);
    }

    @Override
    public void addAll(@NonNull Collection<Record> records) {
        // Every record is validated before any is added. If a check fails by throwing, the list is
        // left unchanged.
        records.forEach(validate);
        this.records.addAll(records);
    }

    @Override
    public void addAll(@NonNull Stream<Record> records) {
        // Unlike the collection overload, each record is converted to an in-memory form and added
        // one at a time. A failure partway through keeps the records added before it.
        records.sequential().map(Transformers.toInMemory()).peek(validate).forEach(this.records::add);
    }

    @Override
    public void remove(@NonNull Filter filter) {
        records.removeIf(filter);
    }

    @Override
    public void compact() {
        // no op.
    }
}
