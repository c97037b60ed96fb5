package oracle.upgrade.commons.errors;

/**
 * This exception is launched to notify to jobManager to stop executing a job
 */
public class JobAbortRequest extends RuntimeException {



}
