package oracle.upgrade.autoupgrade.config;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Checks the semantic of the read settings.
 * They have been read but there are some rules to be satisfied.
 * This class runs them.
 *
 */
public class SemanticParser {

    /** The language instance. */
    private final Language lang = Language.getInstance();

    /** The entry. */
    private final String prefix;

    /** The validation errors. It should be empty after the validation. */
    private final List<String> errors = new ArrayList<>();

    /** The settings gear. */
    private final SettingsGear gear;

    private UpgLogger logger;
    
    /**
     * Constructor.
     * @param prefix the entry.
     * @param gear settings builder.
     */
    public SemanticParser(String prefix, SettingsGear gear) {
        this.prefix = prefix;
        this.gear = gear;
    }
    
    /**
     * Reads the parameters for the entry and runs the
     * semantic validations on them.
     */
    public void analyze() {
        
        this.logger = this.gear.getLogger();
        this.logger.debug(getClass().getName());
        this.logger.info("Parsing parameters for entry " + this.prefix);
        
        
        List<ConfigParameter> params = gear.getAllParams();
        List<ConfigParameter> nestedParams = params.stream().filter(p -> p.isNested()).collect(Collectors.toList());
        
        // 1. Read all parameters for the entry. It reads global and general.
        readParameters(params);

        // We need to cleanup PDB$SEED for unplug scenarios
        
        dropSeedForUnplug();
        
        // Check for nested parameters with the easier format
        manyPDBsNoNestedFormat(nestedParams, logger);
        
        // 2. Read specific nested attributes for the entry. It reads target pdb parameters.
        readNestedParameters(params);
        translateNonCdb2PDB(params, logger);

        // 3. Check that parameters that are required are not set as N/A
        validateParametersRules(params);

        // 4. Validate nested. We have all parameters and we know if this is 
        //   an expected one. All of them should have a pdb in the list.
        //   Otherwise, you have a rogue one. Typically, due to a typo.
        validateNestedAttributes(nestedParams);
        
    }

    /**
     * Checks if the nested specifications are valid attributes and
     * match an existing PDB in the list.
     *
     * @param nestedParams A list with nested parameters. 
     */
    private void validateNestedAttributes(List<ConfigParameter> nestedParams) {
    	
        List<Container> pdbs = gear.getBuilderMap().get(prefix).getPdbList();
        FileParser parser = gear.getConfigFileParser();

        // We get all parameters of the entry and split each key by the
        // dot. Keys with three parts are checked: the second part must be
        // a nested parameter and the third one must be a pdb in the list.
        // Otherwise, you set a parameter for a non-existent pdb.
        Enumeration<?> enumeration = parser.getProperties().propertyNames();
        while (enumeration.hasMoreElements()) {
        
            String key = (String) enumeration.nextElement();
        
            if (!key.startsWith(this.prefix + "."))
                continue;
        
            String[] parts = key.split("\\.");
            
            if (parts.length != 3)
                continue;
            
            String paramName = parts[1];
            String container = parts[2];
            boolean isNestedParam = nestedParams
            		.stream()
            		.anyMatch(p -> p.getName().equals(paramName));
            
            String record = key + "=" + parser.getPropertyValue(key);
            
            if (!isNestedParam) {
                errors.add(lang.txt("UCF_M10", paramName, record));
                continue;
            }
            
            boolean isValidContainer = pdbs
            		.stream()
            		.anyMatch(p -> p.getName().equalsIgnoreCase(container));
            
            if (!isValidContainer) {
                errors.add(lang.txt("UCF_M11", container, record));
            }
            
        }
    	
	}

	private void translateNonCdb2PDB(
			List<ConfigParameter> allParams,
			UpgLogger logger) {
		
        String sid = ConfigParameters.sid.getValue(prefix);
        String targetCdb = ConfigParameters.targetCdb.getValue(prefix);
        
		
		// Not in unplug scenario
        if (targetCdb.equals("N/A"))
        	return;
		
		UpgradeConfigBuilder builder = gear.getBuilderMap().get(prefix);
		boolean isUnplugCase = builder.isCdb();
		
		for (ConfigParameter cParameter : allParams) {
			
			if (!cParameter.isNested())
				continue;
			
			String value = cParameter.getValue(prefix);
			
			// If it is not found, we don't do anything.
			if (value.equals("N/A"))
				continue;
			
			
			String nestedName;

			// If it comes from a non cdb, we convert to pdb format
			// Example Source,Non CDB, SID=orcl; RESTORE_TIMEOUT=7200 to 
			//  Target, Unplugin, PDB=orcl, Target_PDB_UNPLUG_TIMEOUT=7200
			if (isUnplugCase) {
				
				List<Container> pdbList = builder.getPdbList();

				if (pdbList.size() == 0)
					continue;
				
				nestedName = pdbList.get(0).getName();
				
			} else {
				
				nestedName = sid;
				
			}
			String key = prefix + "." + cParameter.getName(nestedName).toLowerCase();
			cParameter.setValue(key, value, logger);
			
		}
		
		
	}

	/**
     * Reads all parameters, first the global and then the local one. 
	 * It also logs for auditing purpose.
     * @param templateParams a list with all available template parameters.
     */
    private void readParameters(List<ConfigParameter> templateParams) {
        
        FileParser parser = gear.getConfigFileParser();
        UpgLogger logger = gear.getLogger();
        
        for (ConfigParameter param : templateParams) {
            
            String globalValue = parser.getOrDefault(param.getGlobalKey(), "N/A");
            
            // Special case. This is read from the settings file
            if (param.getName().equals(ConfigParameters.autoUpgLogDir.getName())) {
            	globalValue = gear.getConfigFilesBase();
            }
            
            if (param.isGlobal()) {
                param.setGlobalValue(globalValue, logger);
                param.logParameter(null, logger);
            }
            
            String localValue = parser.getOrDefault(param.getLocalKey(this.prefix), "N/A");
            
            if (param.isLocal()) {

                if (localValue.equals("N/A")) 
                    continue;

                param.setValue(this.prefix, localValue, logger);
                param.logParameter(this.prefix, logger);
            }
            
        }
        
    }

    /**
     * Reads nested parameters, parameters for each PDB. The parameters are
     * associated with the PDB.  
     * @param allParams a list with all parameters.
     */
    private void readNestedParameters(List<ConfigParameter> allParams) {
    	
    	List<Container> pdbs = gear.getBuilderMap().get(prefix).getPdbList();
        FileParser parser = gear.getConfigFileParser();

        // We don't do anything for non-cdb targets for nested attributes
        String targetCdb = ConfigParameters.targetCdb.getValue(prefix);
        
        // Not in unplug scenario
        if (targetCdb.equals("N/A"))
        	return;
        

        for (ConfigParameter cParameter : allParams) {

            // We skip not nested parameter
            if (!cParameter.isNested())
                continue;

            // We need to find the parameter for the pdb
            for (Container container : pdbs) {

                // Example, TARGET_PDB_UNPLUG_TIMEOUT, container name = "orclpdb"
                // so, the full entry is SOURCE1.TARGET_PDB_UNPLUG_TIMEOUT.ORCLPDB
                String paramName = cParameter.getName(container.getName().toLowerCase());
                String full3DotsKey = prefix + "." + paramName;
                String value = parser.getOrDefault(full3DotsKey, "N/A");


                
                // Not found, we don't do anything.
                if (value.equals("N/A"))
                    continue;


                cParameter.setValue(full3DotsKey, value, logger);
                
            }


            
        }
        
    }

    /**
     * Searches for a pdb parameter with no cdb levels being a multi-target.
     * @param nestedParams nested parameter list.
     * @param logger logger instance.
     */
    private void manyPDBsNoNestedFormat(List<ConfigParameter> nestedParams, UpgLogger logger) {
    	
        String targetCdb = ConfigParameters.targetCdb.getValue(prefix);
        
        // Not in unplug scenario
        if (targetCdb.equals("N/A"))
        	return;
        
        UpgradeConfigBuilder builder = gear.getBuilderMap().get(prefix);
        List<Container> pdbList = builder.getPdbList();
        
        if (pdbList.size() <= 1)
            return;
        
        for (ConfigParameter cParameter : nestedParams) {
        	
            String paramValue = cParameter.getValue(prefix);
            
            if (paramValue.equals("N/A"))
                continue;

            logger.error(lang.entxt("UCF_M1", prefix));
            errors.add(lang.txt("UCF_M1", prefix));
            
        }
    	
	}

	/**
     * Removes the seed PDB from the list. This
     * is only required for unplug scenarios.
     *
     */
    private void dropSeedForUnplug() {

        String targetCdb = ConfigParameters.targetCdb.getValue(prefix);
        
        // Not in unplug scenario
        if (targetCdb.equals("N/A"))
        	return;
		
		UpgradeConfigBuilder builder = gear.getBuilderMap().get(prefix);
		
		List<Container> pdbs = builder.getPdbList();
		pdbs.removeIf(p -> p.getName().equals("PDB$SEED"));
	
	}

	/**
     * Validates the set of rules defined in the parameter.
     * This is only used to check if a required parameter
     * has a "valid value". There might be other rules.
     * If they are not met, method must add to the list of
     * errors.
     * @param allParams a list with all parameters.
     */
    private void validateParametersRules(List<ConfigParameter> allParams) {

        UpgLogger logger = gear.getLogger();
        logger.info(lang.entxt("UCF_VALIDATING"));
        for (ConfigParameter param : allParams) {

            // Then, pdb local but it has a value, we must
            //  validate that... so don't add the continue
            if (param.isGlobal()) {

                String globalValue = param.getGlobalValue();
                String fullKeyGlobal = param.getGlobalKey();
                if (param.isRequired(gear, null) && globalValue.equals("N/A")) {

                    logger.error(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL", fullKeyGlobal));
                    errors.add(lang.txt("UCF_GLOBAL_PARAM_NO_VAL", fullKeyGlobal));
                    
                }

            }

            if (!param.isLocal())
                continue;

            String dbValue = param.getValue(this.prefix);
            String fullKeyLocal = param.getLocalKey(this.prefix);

            if (param.isRequired(gear, this.prefix) && dbValue.equals("N/A")) {
                
                String errMessage = getParamErrorMessage(param);

                // We have a custom error message
                if (errMessage != null) {
                    errors.add(errMessage);
                    continue;
                }
                

                // 2. When the parameter is overridable
                if (param.isOverridable()) {

                    // Not found, but overridable
                    logger.error(lang.txt("UCF_PARAM_NO_VAL", fullKeyLocal));
                    errors.add(lang.txt("UCF_PARAM_NO_VAL", fullKeyLocal));
                    continue;
                }

                
                // 3. Merely there
                logger.error(lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKeyLocal));
                errors.add(lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKeyLocal));

            }
            
        }
        
    }

    /**
     * Return an error message for any possible
     * errors we know. Otherwise null.
     * @param param config parameter instance.
     * @return an error message, if any.
     */
    private String getParamErrorMessage(ConfigParameter param) {
        
        if (param == ConfigParameters.targetHome && 
                (gear.getDeployMode() == DeployMode.ANALYZE || gear.getDeployMode() == DeployMode.FIXUPS)) {

            logger.error(lang.txt("UCF_TARGET_HOME_AND_VERSION", this.prefix));
            return lang.txt("UCF_TARGET_HOME_AND_VERSION", this.prefix);
        }
        
        return null;
    }
   
    
    /**
     * Check if we are valid for this entry.
     * @return true when there are no issues found.
     */
    public boolean isValid() {
        return errors.size() == 0;
    }

    /**
     * Returns a list with the error messages.
     * @return a list with the error messages.
     */
    public List<String> errors() {
        return errors;
    }
    
}
