/*
 * Plain holder for one memory parameter's name, values and flags.
 */
package oracle.upgrade.commons.dbinspector.tools;

public class Memparameter_record_t 
{
	String name;
	double old_value,min_value,new_value,dif_value;
	boolean isdefault,display;
}
