/*
 * Immutable record of one progress event, built only through the static factories. General events
 * require a non-null type, SID, container name, stage and logger, and are stamped with the UTC
 * time when created. Job-ID events always have type SETJOBNO and carry only a SID, value and
 * logger, leaving the other fields empty or null. Consumers must therefore expect a null stage,
 * updatedTime and additionalInfo on job-ID events.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Objects;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ProgressEvent {

  private final ProgressEventType eventType;
  private final String sid;
  private final String conName;
  private final Stage stage;
  private final String eventName;
  private final String eventValue;
  private final String[] additionalInfo;
  private final String updatedTime;
  private final UpgLogger logger;

  /**
   * Fails fast with NullPointerException on a null type, SID, container name, stage or logger; the
   * name, value and extra info may be null.
   */
  private ProgressEvent(
      final ProgressEventType eventType, final String sid, final String conName, final Stage stage,
      final String eventName, final String eventValue, final String[] additionalInfo, final UpgLogger logger) {
    this.eventType = Objects.requireNonNull(eventType);
    this.sid = Objects.requireNonNull(sid);
    this.conName = Objects.requireNonNull(conName);
    this.stage = Objects.requireNonNull(stage);
    this.eventName = eventName;
    this.eventValue = eventValue;
    this.additionalInfo = additionalInfo;
    this.updatedTime = Utilities.getUtcDate();
    this.logger = Objects.requireNonNull(logger);
  }

  /**
   * Requires a SID, a non-null value and a logger; type is always SETJOBNO.
   */
  private ProgressEvent(final String sid, final String eventValue, final UpgLogger logger) {
    this.eventType = ProgressEventType.SETJOBNO;
    this.sid = Objects.requireNonNull(sid);
    this.eventValue = Objects.requireNonNull(eventValue);
    this.logger = Objects.requireNonNull(logger);
    // Filling empty values for unused parameters.
    this.stage = null;
    this.eventName = "";
    this.conName = "";
    this.additionalInfo = null;
    this.updatedTime = null;
  }

  public static ProgressEvent newProgressEvent(
      final ProgressEventType eventType, final String sid, final String conName, final Stage stage,
      final String eventName, final String eventValue, final String[] additionalInfo, final UpgLogger logger) {
    return new ProgressEvent(eventType, sid, conName, stage, eventName, eventValue, additionalInfo, logger);
  }

  /**
   * Same as the full factory with null additional info.
   */
  public static ProgressEvent newProgressEvent(
      final ProgressEventType eventType, final String sid, final String conName, final Stage stage,
      final String eventName, final String eventValue, final UpgLogger logger) {
    return new ProgressEvent(eventType, sid, conName, stage, eventName, eventValue, null, logger);
  }

  /**
   * Uses an empty event value and no additional info.
   */
  public static ProgressEvent newProgressEvent(
      final ProgressEventType eventType, final String sid, final String conName, final Stage stage,
      final String eventName, final UpgLogger logger) {
    return new ProgressEvent(eventType, sid, conName, stage, eventName, "", null, logger);
  }

  public static ProgressEvent newJobIDEvent(final String sid, final String eventValue, final UpgLogger logger) {
    return new ProgressEvent(sid, eventValue, logger);
  }

  public ProgressEventType getEventType() {
    return eventType;
  }

  public String getSid() {
    return sid;
  }

  public String getConName() {
    return conName;
  }

  /**
   * Null for job-ID events.
   */
  public Stage getStage() {
    return stage;
  }

  public String getEventName() {
    return eventName;
  }

  public String getEventValue() {
    return eventValue;
  }

  /**
   * Returns the stored array itself, or null when none was given.
   */
  public String[] getAditionalInfo() {
    return additionalInfo;
  }

  /**
   * Null for job-ID events, which are never timestamped.
   */
  public String getUpdatedTime() {
    return updatedTime;
  }

  public UpgLogger getLogger() {
    return logger;
  }
}
