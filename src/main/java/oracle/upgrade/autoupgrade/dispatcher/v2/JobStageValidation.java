package oracle.upgrade.autoupgrade.dispatcher.v2;

/**
 * A basic validation with a boolean specifying the outcome of the validation and a method to get the result details
 */
public interface JobStageValidation {

	boolean validate();
	
	boolean getResult();
	
	String getStageDetails();
}
