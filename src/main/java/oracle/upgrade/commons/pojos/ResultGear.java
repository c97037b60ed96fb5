/*
 * Records the outcome of one check run against one container: a success flag, container name,
 * check result, check name, error message, execution-error flag, status string and elapsed time.
 * The first constructor measures time from a start timestamp the caller supplies. The second
 * builds a placeholder with no result and a localized no-information message. setExecutionError
 * can later turn either kind into an error record.
 */
package oracle.upgrade.commons.pojos;

import oracle.upgrade.commons.lang.Language;

public class ResultGear {
    private final boolean success;
    private final String conName;
    private final CheckResult result;
    private final String checkName;
    private String errorMessage;
    private boolean executionError;
    private String status;
    private long executionTime;

    public ResultGear(boolean success, String conName, String errorMessage, boolean exception, CheckResult result, String checkName, long startTime) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.executionError = exception;
        this.result = result;
        this.conName = conName;
        this.status = "";
        this.checkName = checkName;
        // Elapsed milliseconds are measured at construction, so the value covers the time up to
        // the moment this object is built.
        this.executionTime = System.currentTimeMillis() - startTime;
    }

    public ResultGear(String conName, String checkName, String status) {
        this.success = false;
        this.errorMessage = Language.getInstance().entxt("DBUI_NO_INFO_AVAILABLE");
        this.executionError = false;
        this.result = null;
        this.conName = conName;
        this.status = status;
        this.checkName = checkName;
        // -1 marks that no run time was measured.
        this.executionTime = -1;
    }

    public boolean isSuccessful() {
        return success;
    }

    public CheckResult getResult() {
        return result;
    }

    public String getConName() {
        return conName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isExecutionError() {
        return executionError;
    }

    /**
     * Sets the error flag and takes the exception's message, which may be null. The success flag
     * is final and stays unchanged, and the time is measured again from startTime.
     */
    public void setExecutionError(Exception reason, long startTime) {
        this.executionError = true;
        this.errorMessage = reason.getMessage();
        this.executionTime = System.currentTimeMillis() - startTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCheckName(){
        return checkName;
    }

    public long getExecutionTime() {
        return executionTime;
    }
}
