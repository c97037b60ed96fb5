package oracle.upgrade.autoupgrade.utils.ux;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import oracle.upgrade.commons.context.Constants;

/**
 * Builds a plain text table: a header row, a separator row of dashes and one row per element,
 * every column left aligned and padded to its widest value.
 *
 * @param <T> type of the rows
 */
public class TableBuilder<T> {
    private static final String COLUMN_SEP = " ";

    private final List<String> headers = new ArrayList<>();
    private final List<Function<? super T, ?>> getters = new ArrayList<>();

    public TableBuilder() {
    }

    /**
     * Adds a column to the right of the existing ones.
     *
     * @param header column title
     * @param getter gives the cell value of a row; null is shown as an empty cell
     */
    public void addColumn(String header, Function<? super T, ?> getter) {
        headers.add(header);
        getters.add(getter);
    }

    /**
     * Renders the rows as a table, without a trailing line separator.
     *
     * @param rows the rows, in display order
     * @return the table text
     */
    public String createString(List<T> rows) {
        final int cols = headers.size();
        final List<String[]> cells = new ArrayList<>();
        final int[] widths = new int[cols];
        for (int c = 0; c < cols; c++) {
            widths[c] = headers.get(c).length();
        }
        if (rows != null) {
            for (T row : rows) {
                final String[] line = new String[cols];
                for (int c = 0; c < cols; c++) {
                    line[c] = Objects.toString(getters.get(c).apply(row), "");
                    widths[c] = Math.max(widths[c], line[c].length());
                }
                cells.add(line);
            }
        }

        final String[] separator = new String[cols];
        for (int c = 0; c < cols; c++) {
            separator[c] = new String(new char[widths[c]]).replace('\0', '-');
        }

        final StringBuilder sb = new StringBuilder();
        appendRow(sb, headers.toArray(new String[0]), widths);
        sb.append(Constants.NEW_LINE);
        appendRow(sb, separator, widths);
        for (String[] line : cells) {
            sb.append(Constants.NEW_LINE);
            appendRow(sb, line, widths);
        }
        return sb.toString();
    }

    private static void appendRow(StringBuilder sb, String[] values, int[] widths) {
        for (int c = 0; c < values.length; c++) {
            if (c > 0) {
                sb.append(COLUMN_SEP);
            }
            sb.append(values[c]);
            // the last column is not padded, so no line ends with blanks
            if (c < values.length - 1) {
                for (int i = values[c].length(); i < widths[c]; i++) {
                    sb.append(' ');
                }
            }
        }
    }
}
