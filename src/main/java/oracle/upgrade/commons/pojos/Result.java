/*
 * Pairs a text message with an optional table made of rows of strings. hasTable is true only after
 * the two-argument constructor, which keeps the given table reference as it is. The no-argument
 * constructor leaves the text null and the table empty.
 */
package oracle.upgrade.commons.pojos;

import java.util.ArrayList;
import java.util.List;

public class Result {
    private boolean hasTable = false;
    private String text = null;
    private List<List<String>> table = new ArrayList<>();

    public Result(){

    }
    public Result(String text) {
        this.text = text;
        this.hasTable = false;
    }
    public Result(String text, List<List<String>> table) {
        this.text = text;
        this.hasTable = true;
        this.table = table;
    }

    public boolean hasTable(){
        return hasTable;
    }

    public String getText(){
        return text;
    }

    public List<List<String>> getTable(){
        return table;
    }
}
