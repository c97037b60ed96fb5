/*
 * Records the outcome of one check run against one container, together with timing. The start time
 * is taken at construction and can be reset with setStartsTime. The end time is set only by
 * setStatus("FINISHED"), and getDuration reports the gap between the two.
 */
package oracle.upgrade.commons.pojos;

import java.time.Duration;
import java.time.LocalDateTime;

import oracle.upgrade.commons.lang.Language;

public class FixupResult {
    private final String checkName;
    private final String conName;
    private String status;
    private String errorMessage;
    private boolean runtimeError;
    private LocalDateTime startsTime;
    private LocalDateTime endsTime = null;

    public FixupResult(String checkName, String conName,  String errorMessage, boolean runtimeError){
        this.checkName = checkName;
        this.conName = conName;
        this.errorMessage = errorMessage;
        this.runtimeError = runtimeError;
        this.status = "";
        this.startsTime = LocalDateTime.now();
    }

    /**
     * The parameter order here is container first, then check, which is the reverse of the other
     * constructor; the message starts as a localized text.
     */
    public FixupResult( String conName,String checkName, String status){
        this.checkName = checkName;
        this.conName = conName;
        this.errorMessage = Language.getInstance().entxt("DBUI_NO_INFO_AVAILABLE");
        this.runtimeError = false;
        this.status  = status;
        this.startsTime = LocalDateTime.now();
    }

    public String getConName() {
        return conName;
    }
    public String getErrorMessage(){
        return errorMessage;
    }
    public boolean isRuntimeError(){
        return runtimeError;
    }

    public void setStartsTime(LocalDateTime startsTime) {
        this.startsTime = startsTime;
    }

    /**
     * Marks the result as failed and replaces the message with the exception's message.
     */
    public void setRuntimeError(Exception reason) {
        this.runtimeError = true;
        this.errorMessage = reason.getMessage();
    }
    public String getCheckName() {
        return checkName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        // Every call with "FINISHED" moves the end time to now; other statuses leave it as it was.
        if ("FINISHED".equals(status)) endsTime = LocalDateTime.now();
    }

    public String getDuration() {
        if (endsTime == null) {
            return "N/A";
        }
        // Duration.toString gives text such as "PT1M30S", and substring(2) strips the leading "PT"
        // to give "1M30S".
        return Duration.between(startsTime, endsTime).toString().substring(2);
    }
}
