package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;

/**
 * Class to store information about the current status of an Autoupgrade process.
 * Present the information in Json format.
 */
public class ModuleStatus {

  /** Language instance to get values from language file */
  private final Language lang = Language.getInstance();

  /** Module name.*/
  private String moduleName = " ";

  /** Database name with the process.*/
  protected String dbName = " ";

  /** Status of the process.*/
  private int status = 0;

  /** Vector with errors found on this process.*/
  private Vector<Error> errors = new Vector<>();

  /** Last update time - UTC time.*/
  private String lastUpdateTime = " ";

  /**
   * Constructor.
   * @param dbName variable Database name with the process.
   * @param moduleName variable Module name.
   * @param status variable Status of the process.
   */
  public ModuleStatus(
      final String dbName, final String moduleName, final int status) {
    this.dbName = (dbName == null) ? lang.txt("NONE") : dbName.trim().toLowerCase();
    this.moduleName = moduleName;
    this.status = status;
    this.lastUpdateTime = Utilities.getUtcDate();
  }

  /**
   * Pseudo "copy" constructor. Just to get the value from json without calling set methods.
   * @param jsonStatus to copy
   */
  public ModuleStatus(JsonObject jsonStatus) {
    this.moduleName = jsonStatus.getString("moduleName");
    this.status = jsonStatus.getInt("status");

    JsonArray array = jsonStatus.getJsonArray("errors");
    for (int i = 0; i < array.size(); i++) {
      JsonObject error = array.getJsonObject(i);
      String cause = error.getString("cause");
      String reason = error.getString("reason");
      String action = error.getString("action");
      String info = error.getString("info");
      boolean isExecutionError = error.getBoolean("isExecutionError");
      String errorMsg = error.getString("errorMsg");
      errors.add(new Error(cause, reason, action, info, isExecutionError, errorMsg));
    }
    this.lastUpdateTime = jsonStatus.getString("lastUpdateTime");
  }

  /**
   * get status of the process.
   * @return status of the process.
   */
  public int getStatus() {
    return this.status;
  }

  public Error[] getErrors() {
    Error[] ret = new Error[this.errors.size()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = this.errors.get(i);
    }
    return ret;
  }

  /**
   * add an error found.
   * @param cause variable Cause of the error.
   * @param reason variable Reason for the error.
   * @param action variable Action to recover from this error.
   * @param info variable Information about the error.
   * @param isExecutionError variable True if the error is a execution error that stopped the process.
   * @param errorMsg Last error found on the job execution.
   */
  public void addError(final String cause, final String reason,
      final String action, final String info,
      final Boolean isExecutionError, final String errorMsg) {
    Error error = new Error(cause, reason, action, info, isExecutionError, errorMsg);
    this.errors.add(error);
  }

  /**
   * Return last update time - UTC time.
   * @return last update time - UTC time
   */
  public String getLastUpdateTime() {
    return this.lastUpdateTime;
  }

  /**
   * Return Module name.
   * @return Module name
   */
  public String getModuleName() {
    return this.moduleName;
  }

  /**
   * Set the name of the database element working with.
   * Can be a DB or a PDB.
   * @param dbName name of the DB
   */
  public void setDbName(final String dbName) {
    this.dbName = dbName;
  }

  /**
   * Set the status for the object.
   * @param status status
   */
  public void setStatus(final int status) {
    this.status = status;
  }

  /**
   * Set the name for the object.
   * @param moduleName name
   */
  public void SetModuleName(final String moduleName) {
    this.moduleName = moduleName;
  }

  /**
   * Get a serialized version of the status.
   * @return json with the status
   */
  public JsonObject getJson() {
    JsonObjectBuilder builder = Json.createObjectBuilder();
    builder.add("moduleName", this.moduleName);
    builder.add("status", this.status);
    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

    for (Error error : this.errors) {
      arrayBuilder.add(error.getJson());
    }
    builder.add("errors", arrayBuilder.build());
    builder.add("lastUpdateTime", this.lastUpdateTime);
    return builder.build();
  }

  /**
   * Class to store a found error.
   */
  public class Error {

    /** Cause of the error.*/
    private String cause = " ";

    /** Reason for the error found.*/
    private String reason = " ";

    /** Command needed to solve the error. */
    private String action = " ";

    /** More information about the error found. */
    private String info = " ";

    /** TRUE if the error is an execution error. */
    private boolean isExecutionError = false;

    /** Last error found on the job execution.*/
    private String errorMsg = " ";

    public JsonObject getJson() {
      JsonObjectBuilder builder = Json.createObjectBuilder();
      builder.add("cause", this.cause);
      builder.add("reason", this.reason);
      builder.add("action", this.action);
      builder.add("info", this.info);
      builder.add("isExecutionError", this.isExecutionError);
      builder.add("errorMsg", this.errorMsg);
      return builder.build();
    }

    /**
     * constructor.
     * @param cause variable Cause of the error.
     * @param reason variable Reason for the error.
     * @param action variable Action to recover from this error.
     * @param info variable Information about the error.
     * @param isExecutionError variable TRUE if the error is a execution error
     *      that stopped the process.
     * @param errorMsg Last error found on the job execution.
     */
    Error(final String cause, final String reason, final String action,
        final String info, final Boolean isExecutionError, final String errorMsg) {
      this.cause = cause;
      this.reason = reason;
      this.action = action;
      this.info = info.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'");
      this.isExecutionError = isExecutionError;
      this.errorMsg = errorMsg;
    }

    /**
     * Return cause of the error.
     * @return cause of the error.
     */
    public String getCause() {
      return this.cause;
    }

    /**
     * Return reason for the error.
     * @return reason for the error.
     */
    public String getReason() {
      return this.reason;
    }

    /**
     * Return commands to fix the error.
     * @return commands to fix the error
     */
    public String getAction() {
      return this.action;
    }

    /**
     * More information about the error.
     * @return information about the error
     */
    public String getInfo() {
      return this.info;
    }

    /**
     * Return TRUE if the error is on execution or FALSE otherwise.
     * @return if the error comes from execution
     */
    public Boolean getIsExecutionError() {
      return this.isExecutionError;
    }

    /**
     * Return Last log error found for the job.
     * @return Last log error found for the job
     */
    public String getErrorMsg() {
      return this.errorMsg;
    }

    /**
     * Set the cause of the error.
     * @param cause cause of the error
     */
    public void setCause(final String cause) {
      this.cause = cause;
    }

    /**
     * Set reason for the error.
     * @param reason reason for the error
     */
    public void setReason(final String reason) {
      this.reason = reason;
    }

    /**
     * Set the command to fix the error.
     * @param action command to fix the error
     */
    public void setAction(final String action) {
      this.action = action;
    }

    /**
     * Set information about the error.
     * @param info information about the error
     */
    public void setInfo(final String info) {
      this.info = info.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'");
    }

    /**
     * Set the the error sources.
     * @param isExecutionError true for execution error.
     */
    public void setIsExecutionError(final Boolean isExecutionError) {
      this.isExecutionError = isExecutionError;
    }

    /**
     * Set the last error found while executing the job.
     * @param errorMsg last error found while executing the job.
     */
    public void setErrorMsg(final String errorMsg) {
      this.errorMsg = errorMsg;
    }
  }
}
