/*
 * Turns a target release string into a fixed set of named release values. The constructor pads the
 * version to five dot-separated parts and stores them. It then builds shorter and shorter prefixes
 * of a normalized version and picks per-release values by switching on the bare major number.
 * getReleaseConstants exposes all of them as a map keyed by field name. Every field is final and
 * set once, so the order of assignments in the constructor decides what each helper can read.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;

public class ReleaseConstants {

    private final String C_ORACLE_HIGH_VERSION_4_DOTS;
    private final String C_ORACLE_HIGH_VERSION_3_DOTS;
    private final String C_ORACLE_HIGH_VERSION_2_DOTS;
    private final String C_ORACLE_HIGH_VERSION_1_DOT;
    private final String C_ORACLE_HIGH_VERSION_0_DOTS;

    /**
     * The five padded parts of the target and their rejoined form; unlike the 4_DOTS value, these
     * keep the minor parts even for major 18 and above.
     */
    private final String C_ORACLE_HIGH_VERSIONFULL;
    private final String C_ORACLE_HIGH_MAJ;
    private final String C_ORACLE_HIGH_RU;
    private final String C_ORACLE_HIGH_RUR;
    private final String C_ORACLE_HIGH_INC;
    private final String C_ORACLE_HIGH_NEXT;

    // These need to be calculated
    private final String C_APEX_VERSION_4_DOTS;
    private final String C_LTZ_CONTENT_VER;
    private final String C_UPGRADABLE_VERSIONS;
    private final String C_DEFAULT_PROCESSES;
    private final String C_MINIMUM_COMPATIBLE;
    private final String C_MAXIMUM_COMPATIBLE;
    private final String C_MIN_OPEN_CURSORS;

    /**
     * An unlisted major makes the constructor throw IllegalArgumentException from the first switch
     * helper, and a non-numeric first part throws NumberFormatException, so no half-built object
     * is returned.
     */
    public ReleaseConstants(String targetVersion) {
        String[] C_ORACLE_HIGH_VERSION = calculateOracleHighVersionFullArray(targetVersion);
        C_ORACLE_HIGH_MAJ = C_ORACLE_HIGH_VERSION[0];
        C_ORACLE_HIGH_RU = C_ORACLE_HIGH_VERSION[1];
        C_ORACLE_HIGH_RUR = C_ORACLE_HIGH_VERSION[2];
        C_ORACLE_HIGH_INC = C_ORACLE_HIGH_VERSION[3];
        C_ORACLE_HIGH_NEXT = C_ORACLE_HIGH_VERSION[4];
        
        C_ORACLE_HIGH_VERSIONFULL = C_ORACLE_HIGH_MAJ + "." + C_ORACLE_HIGH_RU + "." + C_ORACLE_HIGH_RUR + "." + C_ORACLE_HIGH_INC + "." + C_ORACLE_HIGH_NEXT;
        // Must run after the five parts are assigned, because calculateOracleHighVersion4 reads
        // them.
        C_ORACLE_HIGH_VERSION_4_DOTS = calculateOracleHighVersion4();
        // Each step cuts at the last dot of the previous value; this works because both branches
        // of calculateOracleHighVersion4 always produce exactly four dots.
        C_ORACLE_HIGH_VERSION_3_DOTS = C_ORACLE_HIGH_VERSION_4_DOTS.substring(0, C_ORACLE_HIGH_VERSION_4_DOTS.lastIndexOf("."));
        C_ORACLE_HIGH_VERSION_2_DOTS = C_ORACLE_HIGH_VERSION_3_DOTS.substring(0, C_ORACLE_HIGH_VERSION_3_DOTS.lastIndexOf("."));
        C_ORACLE_HIGH_VERSION_1_DOT = C_ORACLE_HIGH_VERSION_2_DOTS.substring(0, C_ORACLE_HIGH_VERSION_2_DOTS.lastIndexOf("."));
        C_ORACLE_HIGH_VERSION_0_DOTS = C_ORACLE_HIGH_VERSION_1_DOT.substring(0, C_ORACLE_HIGH_VERSION_1_DOT.lastIndexOf("."));
        
        // Derive these from the above
        C_APEX_VERSION_4_DOTS = calculateAPEX();
        // These helpers switch on C_ORACLE_HIGH_VERSION_0_DOTS, so they must follow the prefix
        // chain above.
        C_LTZ_CONTENT_VER = calculateLTZ();
        C_UPGRADABLE_VERSIONS = calculateUpgradeVersions();
        C_DEFAULT_PROCESSES = calculateDefaultProcesses();
        C_MINIMUM_COMPATIBLE = calculateMinimumCompatible();
        C_MAXIMUM_COMPATIBLE = calculateMaximumCompatible();
        C_MIN_OPEN_CURSORS = calculateMinOpenCursors();
    }

    /**
     * Builds a new HashMap on every call, with one entry per field keyed by the field's own name,
     * so callers can change it without affecting this object.
     */
    public Map<String,String> getReleaseConstants() {
        Map<String,String> releaseConstants = new HashMap<>();
        releaseConstants.put("C_ORACLE_HIGH_VERSIONFULL", C_ORACLE_HIGH_VERSIONFULL);
        releaseConstants.put("C_ORACLE_HIGH_MAJ", C_ORACLE_HIGH_MAJ);
        releaseConstants.put("C_ORACLE_HIGH_RU", C_ORACLE_HIGH_RU);
        releaseConstants.put("C_ORACLE_HIGH_RUR", C_ORACLE_HIGH_RUR);
        releaseConstants.put("C_ORACLE_HIGH_INC", C_ORACLE_HIGH_INC);
        releaseConstants.put("C_ORACLE_HIGH_NEXT", C_ORACLE_HIGH_NEXT);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_4_DOTS", C_ORACLE_HIGH_VERSION_4_DOTS);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_3_DOTS", C_ORACLE_HIGH_VERSION_3_DOTS);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_2_DOTS", C_ORACLE_HIGH_VERSION_2_DOTS);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_1_DOT", C_ORACLE_HIGH_VERSION_1_DOT);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_0_DOTS", C_ORACLE_HIGH_VERSION_0_DOTS);
        releaseConstants.put("C_APEX_VERSION_4_DOTS", C_APEX_VERSION_4_DOTS);
        releaseConstants.put("C_LTZ_CONTENT_VER", C_LTZ_CONTENT_VER);
        releaseConstants.put("C_UPGRADABLE_VERSIONS", C_UPGRADABLE_VERSIONS);
        releaseConstants.put("C_DEFAULT_PROCESSES", C_DEFAULT_PROCESSES);
        releaseConstants.put("C_MINIMUM_COMPATIBLE", C_MINIMUM_COMPATIBLE);
        releaseConstants.put("C_MAXIMUM_COMPATIBLE", C_MAXIMUM_COMPATIBLE);
        releaseConstants.put("C_MIN_OPEN_CURSORS", C_MIN_OPEN_CURSORS);
        return releaseConstants;
    }
    
    private String[] calculateOracleHighVersionFullArray(String targetVersion) {
        int occurs = Utilities.occurs(targetVersion, '.');
        for (int i = occurs; i < 4; i++) {
            targetVersion = targetVersion + ".0";
        }
        return targetVersion.split("\\.");
    }
    
    /**
     * From major 18 up only the major is kept, so 19.3.0.0.0 becomes 19.0.0.0.0; below 18 the
     * first four parts stay and the fifth is forced to 0, so 12.2.0.1.5 becomes 12.2.0.1.0.
     */
    private String calculateOracleHighVersion4() {
        if (Integer.parseInt(C_ORACLE_HIGH_MAJ) >= Constants.START_VERSION_FOR_2_DIGIT_COMPARISON) {
            return C_ORACLE_HIGH_MAJ + ".0.0.0.0";
        } else {
            return C_ORACLE_HIGH_MAJ + "." + C_ORACLE_HIGH_RU + "." + C_ORACLE_HIGH_RUR + "." + C_ORACLE_HIGH_INC + ".0";
        }
    }
    
    /**
     * Maps the major (12, 18, 19, 21 or 23) to a fixed string, and any other value throws
     * IllegalArgumentException carrying it. calculateLTZ, calculateUpgradeVersions and both
     * compatible helpers share this five-way switch, so a new major needs a case in each of them.
     */
    private String calculateAPEX() {
        switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
            case "12": 
                return "5.0.4.00.12";
            case "18": 
                return "5.1.3.00.05";
            case "19": 
                return "18.2.0.00.12";
            case "21":
                return "20.1.0.00.13";
            case "23":
                return "20.2.0.00.20";
            default: 
                throw new IllegalArgumentException(C_ORACLE_HIGH_VERSION_0_DOTS);
        }
    }
    
    private String calculateLTZ() {
        switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
            case "12": 
                return "26";
            case "18": 
                return "31";
            case "19": 
                return "32";
            case "21":
                return "35";
            case "23":
                return "35";
            default: 
                throw new IllegalArgumentException(C_ORACLE_HIGH_VERSION_0_DOTS);
        }
    }
    
    /**
     * Returns a comma-separated list that mixes four-part versions with bare majors.
     */
    private String calculateUpgradeVersions() {
        switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
            case "12": 
                return "11.2.0.3,11.2.0.4,12.1.0.1,12.1.0.2";
            case "18": 
                return "11.2.0.3,11.2.0.4,12.1.0.1,12.1.0.2,12.2.0.1";
            case "19": 
                return "11.2.0.4,12.1.0.2,12.2.0.1,18";
            case "21":
                return "12.2.0.1,18,19";
            case "23":
                return "12.2.0.1,18,19,21";
            default: 
                throw new IllegalArgumentException(C_ORACLE_HIGH_VERSION_0_DOTS);
        }
    }
    
    /**
     * Does not depend on the target version, like calculateMinOpenCursors.
     */
    private String calculateDefaultProcesses() {
        return "300";
    }
    
    private String calculateMinimumCompatible() {
        switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
            case "12": 
                return "11.2.0";
            case "18": 
                return "11.2.0";
            case "19": 
                return "11.2.0";
            case "21":
                return "12.2.0";
            case "23":
                return "12.2.0";
            default: 
                throw new IllegalArgumentException(C_ORACLE_HIGH_VERSION_0_DOTS);
        }
    }
    
    private String calculateMaximumCompatible() {
        switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
            case "12": 
                return "12.2.0";
            case "18": 
                return "18.1.0";
            case "19": 
                return "19.1.0";
            case "21":
                return "21.1.0";
            case "23":
                return "23.1.0";
            default: 
                throw new IllegalArgumentException(C_ORACLE_HIGH_VERSION_0_DOTS);
        }
    }
    
    private String calculateMinOpenCursors() {
        return "150";
    }
    
}
