/*
 * Pairs a data file name with whether autoextend is on. toString renders both in brackets, for
 * example [name][true], and that form appears inside Tablespace's text.
 */
package oracle.upgrade.commons.pojos;

public class TablespaceFile {
    private String name;
    private boolean autoExtend;

    public TablespaceFile(String name, boolean autoExtend) {
        this.name = name;
        this.autoExtend = autoExtend;
    }

    public String getName() {
        return name;
    }

    public boolean isAutoExtend() {
        return autoExtend;
    }

    @Override
    public String toString() {
        return "[" + name + "][" + autoExtend + "]";
    }
}
