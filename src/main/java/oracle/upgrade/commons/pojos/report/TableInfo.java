/*
 * Table for a report entry: headers fixed at construction and a growing list of rows, with the
 * internal lists returned directly by the getters.
 */
package oracle.upgrade.commons.pojos.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableInfo implements Serializable {

    private static final long serialVersionUID = -6079789266257874914L;

    private final List<List<String>> matrix = new ArrayList<>();
    private final List<String> headers;

    public TableInfo(List<String> headers) {
        this.headers = headers;
    }

    public void addRow(List<String> row) {
        this.matrix.add(row);
    }

    public List<List<String>> getAllContent() {
        return this.matrix;
    }

    public List<String> getHeaders() {
        return headers;
    }

    /**
     * Column count comes from the headers alone; rows added with a different length do not change
     * it.
     */
    public int getColumns() {
        return this.headers.size();
    }

    public int getRows() {
        return this.matrix.size();
    }

}
