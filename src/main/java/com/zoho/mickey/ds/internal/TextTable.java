/*
 * Writes a plain-text table with '|' and '-' borders to an Appendable. A factory checks that each
 * column name fits its width, then the constructor writes the border, centered header and
 * column-name row at once, so output starts on creation. Each push writes one row, wrapping long
 * cell values onto extra lines, and newLine writes a border between rows; flush forwards only when
 * the target is Flushable.
 */
package com.zoho.mickey.ds.internal;

import java.io.Flushable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public final class TextTable implements Flushable {

    private Appendable appendable;

    private final List<String> columnNames;

    private final int[] width;

    private final int size;

    /**
     * Per-column text still to print for the row being pushed; push fills indexes 0 to size - 1
     * and clears it after the row, so it must be empty when push starts.
     */
    private final List<String> valuesToPrint;

    /**
     * Built once in printHeader and reused by newLine.
     */
    private String tableLine;

    /**
     * Gives every column the same width.
     */
    public static TextTable from(final Appendable appendable, final String header, final List<String> columnNames, final int width)
            throws IOException {

        final int[] columnWidth = new int[columnNames.size()];
        Arrays.fill(columnWidth, width);

        validateColumnSize(columnNames, columnWidth);

        return new TextTable(appendable, header, columnNames, columnWidth);
    }

    public static TextTable from(final Appendable appendable, final String header, final List<String> columnNames, final int[] width)
            throws IOException {

        if (columnNames.size() != width.length) {
            throw new IllegalArgumentException(
                    "Length of provided column names [" + columnNames.size() +
                            "] and width [" + width.length + "]. Both should be same");
        }

        validateColumnSize(columnNames, width);

        return new TextTable(appendable, header, columnNames, width);
    }

    /**
     * Runs before the constructor, so a name longer than its width fails before anything is
     * written; names are measured in code points.
     */
    private static void validateColumnSize(final List<String> columnNames, final int[] width) {
        for (int i = 0; i < columnNames.size(); i++) {
            if (length(columnNames.get(i)) > width[i]) {
                throw new IllegalArgumentException(
                        "The size of columnName [" + columnNames.get(i) +
                                "] is bigger than the given width [" + width[i] + "]");
            }
        }
    }

    private static int length(final String value) {
        return Strings.codePointLength(value);
    }

    private TextTable(
            final Appendable appendable, final String header, final List<String> columnNames, final int[] width)
            throws IOException {

        this.appendable = appendable;
        this.columnNames = columnNames;
        this.width = width;
        size = width.length;

        // Field initializers such as space, appendSpace and lineSeparator run before this body
        // even though they appear later in the class, so printHeader can use them here.
        printHeader(header);

        valuesToPrint = new ArrayList<>(size);
    }

    private final char separatorChar = '-';

    private final char separatorTab = '|';

    private final char space = ' ';

    private final String lineSeparator = System.lineSeparator();

    private final Action appendSpace = i -> appendable.append(space);

    /**
     * Example: widths 5 and 7 give 12 + 2 + 2 + 1 = 17 dashes, so each border is 19 characters
     * with its end bars, matching a row of '|', then ' ' + 5 + ' |' and ' ' + 7 + ' |'.
     */
    private void printHeader(final String header) throws IOException {
        // cell widths, a space on both sides of each cell and the separators between cells
        final int length = IntStream.of(width).sum() + size + size + (size - 1);

        tableLine = separatorTab + StringUtils.repeat(separatorChar, length) + separatorTab;
        appendable.append(tableLine).append(lineSeparator);

        appendable.append(separatorTab).append(StringUtils.center(header, length)).append(separatorTab)
                .append(lineSeparator);

        appendable.append(tableLine).append(lineSeparator);

        appendable.append(separatorTab);
        repeat(size, i -> appendable.append(space).append(StringUtils.center(columnNames.get(i), width[i])).append(space)
                .append(separatorTab));
        appendable.append(lineSeparator).append(tableLine).append(lineSeparator);
    }

    private final Pattern pattern = Pattern.compile("\\r\\n|\\r|\\n");

    public TextTable push(final List<String> values) throws IOException {
        if (values.size() != size) {
            throw new IllegalArgumentException(
                    "Size of provided values [" + values.size() + "] exceeds the size of columns [" + size + "]");
        }

        // Blanks and null become empty strings and each line break becomes one space, so a value
        // spans lines only through wrapping.
        values.stream().map(StringUtils::trimToEmpty).map(value -> pattern.matcher(value).replaceAll(" "))
                .forEach(valuesToPrint::add);

        // Each pass writes one physical line, and the do-while lets a row of empty cells still
        // print one. Example: width 4 and value abcdefghij print abcd, efgh, then ij padded to
        // four.
        do {
            appendable.append(separatorTab);

            for (int i = 0; i < size; i++) {
                String value = valuesToPrint.get(i);
                final int cellWidth = width[i];
                final int valueWidth = length(value);

                appendable.append(space);

                if (valueWidth <= cellWidth) {
                    appendable.append(value);

                    repeat(cellWidth - valueWidth, appendSpace);

                    // A cell that fit is emptied, so later passes print only padding for it.
                    value = StringUtils.EMPTY;
                } else {
                    final String segment = value.substring(0, cellWidth);

                    appendable.append(segment);

                    value = value.substring(cellWidth);
                }

                appendable.append(space).append(separatorTab);

                valuesToPrint.set(i, value);
            }

            appendable.append(lineSeparator);
        } while (Iterables.anyMatch(valuesToPrint, StringUtils::isNotEmpty));

        valuesToPrint.clear();

        return this;
    }

    public TextTable newLine() throws IOException {
        appendable.append(tableLine).append(lineSeparator);
        return this;
    }

    /**
     * A count of zero or less does nothing, which covers a value exactly as wide as its cell.
     */
    private static void repeat(final int count, final Action action)
            throws IOException {

        for (int i = 0; i < count; i++) {
            action.act(i);
        }
    }

    private interface Action {

        void act(int i) throws IOException;

    }

    @Override
    public void flush() throws IOException {
        if (appendable instanceof Flushable) {
            ((Flushable) appendable).flush();
        }
    }

}
