/*
 * Holds one module's status code, its error list and a UTC update time, and converts them to and
 * from JSON. Errors are built only through the inner Error class, which rewrites the info text on
 * construction and on set: each match of the newline constant becomes " <br/> " and each double
 * quote becomes a single quote. The JSON form carries moduleName, status, errors and
 * lastUpdateTime. It does not carry dbName, so the JSON constructor leaves dbName at its default "
 * ".
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos;

import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;

public class ModuleStatus{
    private final Language lang = Language.getInstance();

    private String moduleName = " ";
    
    protected String dbName = " ";
    
    private int status = 0;

    /**
     * Each Vector method is synchronized on the vector.
     */
    private Vector<Error> errors = new Vector<Error>();
 
    private String lastUpdateTime = " ";
 

    /**
     * A null dbName is replaced by the localized "NONE" text. lastUpdateTime is stamped once here
     * and is not refreshed by setStatus or addError.
     */
    public ModuleStatus(String dbName, String moduleName, int status) {
        this.dbName = dbName == null ? lang.txt("NONE"): dbName;
        this.moduleName = moduleName;
        this.status = status;
        this.lastUpdateTime = Utilities.getUtcDate();
    }
    
    /**
     * Each error is rebuilt through Error's constructor, so its info text passes through the
     * newline and quote replacements again.
     */
    public ModuleStatus (JsonObject status) {
        this.moduleName = status.getString("moduleName");
        this.status = status.getInt("status");
        
        JsonArray array = status.getJsonArray("errors");
        for (int i = 0; i < array.size(); i++) {
            JsonObject error = array.getJsonObject(i);
            String cause = error.getString("cause");
            String reason = error.getString("reason");
            String action = error.getString("action");
            String info = error.getString("info");
            // The primitive boolean is boxed to fit the Boolean parameter of Error's constructor.
            boolean isExecutionError = error.getBoolean("isExecutionError");
            String errorMsg = error.getString("errorMsg");
            errors.add(new Error(cause, reason, action, info, isExecutionError, errorMsg));
        }
        
        this.lastUpdateTime = status.getString("lastUpdateTime");
    }

    public int getStatus () {
        return status;
    }

    /**
     * Returns a new array each call, so resizing or reassigning it leaves this list alone. The
     * elements are the same Error objects, however, so their setters do change the stored errors.
     */
    public Error[] getErrors () {
        Error[] ret = new Error[errors.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = errors.get(i);
        }
        return ret;
    }

    /**
     * A null isExecutionError throws NullPointerException when it is unboxed into Error's boolean
     * field. A null info throws when the replacements run.
     */
    public void addError (String cause,
                           String reason,
                           String action,
                           String info,
                           Boolean isExecutionError,
                           String errorMsg) {
        Error error = new Error(cause, reason, action, info, isExecutionError, errorMsg);
        this.errors.add(error);
    }

    public String getLastUpdateTime () {
        return lastUpdateTime;
    }

    public String getModuleName () {
        return moduleName;
    }
    
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public void SetModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public JsonObject getJson () {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("moduleName", moduleName);
        builder.add("status", status);

        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (Error error: errors) {
            arrayBuilder.add(error.getJson());
        }
        builder.add("errors", arrayBuilder.build());

        builder.add("lastUpdateTime", lastUpdateTime);

        return builder.build();
    }

    /**
     * An inner class, so each Error is bound to its ModuleStatus. Its constructor is
     * package-private, so code outside the package adds errors through addError.
     */
    public class Error {
        private String cause = " ";

        private String reason = " ";

        private String action = " "; // Procedures to resolve that issue

        private String info = " ";  // Even more detailed error info

        private boolean isExecutionError = false;

        private String errorMsg = " ";

        public JsonObject getJson() {
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("cause", cause);
            builder.add("reason", reason);
            builder.add("action", action);
            builder.add("info", info);
            builder.add("isExecutionError", isExecutionError);
            builder.add("errorMsg", errorMsg);
            return builder.build();
        }

        Error (String cause,
               String reason,
               String action,
               String info,
               Boolean isExecutionError,
               String errorMsg) {
            this.cause = cause;
            this.reason = reason;
            this.action = action;
            // replaceAll treats both patterns as regular expressions, so Constants.NEW_LINE is
            // matched as a regex. For example, the info text a "b" is stored as a 'b'.
            this.info = info.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'");
            this.isExecutionError = isExecutionError;
            this.errorMsg = errorMsg;
        }

        public String getCause () {
            return cause;
        }

        public String getReason () {
            return reason;
        }

        public String getAction () {
            return action;
        }

        public String getInfo () {
            return info;
        }

        public Boolean getIsExecutionError () {
            return isExecutionError;
        }

        public String getErrorMsg () {
            return errorMsg;
        }

        public void setCause (String cause) {
            this.cause = cause;
        }

        public void setReason (String reason) {
            this.reason = reason;
        }

        public void setAction (String action) {
            this.action = action;
        }

        /**
         * Applies the same rewrite as the constructor, so stored info follows one rule whichever
         * path sets it.
         */
        public void setInfo (String info) {
            this.info = info.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'") ;
        }

        public void setIsExecutionError (Boolean isExecutionError) {
            this.isExecutionError = isExecutionError;
        }

        public void setErrorMsg (String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
}
