/*
 * Report item that holds either free text or a table, chosen by which factory built it, plus an
 * error mark that can be set but never cleared; callers read whichever part exists through the
 * Optional getters.
 */
package oracle.upgrade.commons.pojos.report;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

public class StageEntry implements Serializable {

    private static final long serialVersionUID = -5456923987352465923L;

    private boolean errorEntry = false;
    private String textDetails = null;
    private TableInfo tableInfo = null;

    private StageEntry(String textDetails) {
        this.textDetails = textDetails;
    }

    private StageEntry(List<String> headers) {
        this.tableInfo = new TableInfo(headers);
    }

    public static StageEntry newTextEntry(String text) {
        return new StageEntry(text);
    }

    public static StageEntry newTableEntry(List<String> headers) {
        return new StageEntry(headers);
    }

    /**
     * Rows are accepted only on table entries; a text entry has no TableInfo and throws here. Rows
     * are not checked against the header count.
     */
    public void addEntry(List<String> row) {
        if (this.tableInfo == null) throw new IllegalArgumentException();
        this.tableInfo.addRow(row);
    }

    public Optional<String> getTextDetails() {
        return Optional.ofNullable(textDetails);
    }

    public Optional<TableInfo> getTableInfo() {
        return Optional.ofNullable(tableInfo);
    }

    public void setErrorEntry() {
        this.errorEntry = true;
    }

    public boolean isErrorEntry() {
        return errorEntry;
    }

}
