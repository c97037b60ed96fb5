/*
 * Builds a RACPojo that describes a database's cluster setup by running srvctl through
 * RACAwareness and parsing its text output with line-anchored regexes. buildPojo is the entry
 * point and must set strDetails, the "srvctl config database" output, before anything else,
 * because most parsers read that field. If that output is null, a reduced pojo with node rows and
 * type only is returned. Otherwise the getenv and status outputs are fetched, and the spfile,
 * password file, mount points, disk groups and candidate servers are read from the config text.
 * These are merged with the validator's node and instance rows, and for RAC One Node that list is
 * rebuilt per candidate server.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.pojos.RACPojo;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * This class creates RACPojo value object.
 *
 */
public class RACDetails
{
    private final Language lang = Language.getInstance();
    private final RACAwareness racAwareness;
    /**
     * Raw config output; null when srvctl failed, gave no output or threw. Parsers that read it
     * without a null check rely on buildPojo having checked it first.
     */
    private String strDetails;
    /**
     * Status output, fetched again on each allInstancesRunning call.
     */
    private String instanceRunning;
    private final UpgLogger logger;
    /**
     * getenv output; null makes getEnvUnqName and getEnvTnsAdmin return "N/A".
     */
    private String strEnvVars;

    /**
     * CTOR
     *
     * @param logger       to write to appropriate log
     * @param oracleHome   Oracle home whose srvctl is used
     * @param version      database version
     * @param dbValidator
     *
     */
    public RACDetails(UpgLogger logger, String oracleHome, String version, DBValidable dbValidator)
    {
        this.logger = logger;
        // RACAwareness picks "-d" for major version 11 and "-db" otherwise, and takes the unique
        // name and node rows from dbValidator.
        racAwareness = new RACAwareness(logger, oracleHome, version, dbValidator);
    }

    private void setStrDetails()
    {
        try
        {
            // A null return and a caught exception both leave strDetails null, which buildPojo
            // treats as a database that is not a clusterware resource.
            strDetails = racAwareness.getStrDetails();
        }
        catch (NullPointerException | UpgException e)
        {
            strDetails = null;
            logger.info(lang.txt("UCM_52", e));
        }
    }

    private void setInstancesRunning()
    {
        try
        {
            instanceRunning = racAwareness.getInstancesStatus();
        }
        catch (NullPointerException | UpgException e)
        {
            instanceRunning = null;
            logger.info(lang.txt("UCM_62", e));
        }
    }

    private void setStrEnvVars()
    {
        try
        {
            strEnvVars = racAwareness.getEnvVarsInSRVCTL();
        }
        catch (NullPointerException | UpgException e)
        {
            strEnvVars = null;
            logger.info(lang.txt("UCM_53", e));
        }
    }

    /**
     * Multiline matcher of regex over the given srvctl output.
     * @param regex line pattern, e.g. "^Spfile:.*"
     * @param what  srvctl output to search
     * @return
     */
    private Matcher regexInfo(String regex, String what)
    {
        // MULTILINE lets ^ match at every line start, so "^Spfile:.*" finds the key on any line,
        // and because . stops at line terminators the match covers only that one line.
        final Pattern pattern = Pattern.compile(regex,  Pattern.MULTILINE);
        return pattern.matcher(what);
    }

    /** 
     * First matching line with the key prefix removed.
     * @param m
     * @param regex
     * @return the value, or null if no match or empty
     *
     */
    private String findWhat(Matcher m, final String regex)
    {
        if (!m.find())
        {
            return null;
        }

        // Example: the line "Spfile: +DATA/db/spfile.ora" loses "Spfile: " and leaves
        // "+DATA/db/spfile.ora". Only the first matching line is used, so a repeated key later in
        // the output is ignored.
        String clean = m.group(0).replaceAll(regex,  "").trim(); // value of the line without its key

        if (clean.length() == 0)
        {
            return null;
        }
        else
        {
            return clean;
        }
    }

    private DBType getDBType()
    {
        // Missing config output gives STANDALONE, and a missing or empty Type line gives SINGLE.
        // valueOf is case-sensitive, so a value that is not exactly a DBType constant logs a
        // warning and falls back to RAC.
        if (strDetails == null)
        {
            return DBType.STANDALONE;
        }
        else
        {
            final Matcher m = regexInfo("^Type:\\s.*", strDetails);
            final String clusterType = findWhat(m, "^Type:\\s");

            if (clusterType == null)
            {
            	return DBType.SINGLE;
            }
            else
            {
                try
                {
                    return DBType.valueOf(clusterType);
                }
                catch (IllegalArgumentException iae)
                {
                    logger.warn("clusterType " + clusterType + "->" + iae.getMessage());
                    return DBType.RAC;
                }
            }
        }
    }

    private boolean allInstancesRunning()
    {
    	setInstancesRunning();
        // Null status output counts as not running, as does any line containing "not running".
        return instanceRunning != null && !instanceRunning.contains("not running");
    }

    private String mountPoints()
    {
        if (strDetails == null)
        {
            return null;
        }
        else
        {
            // Yields the text after "Mount point paths:", or null when the config output, the line
            // or its value is missing.
            final Matcher m = regexInfo("^Mount\\s+point\\s+paths:\\s.*", strDetails);
            final String mountPoints = findWhat(m, "^Mount\\s+point\\s+paths:\\s");

            if (mountPoints == null)
            {
                return null;
            }

            final String mountPointsClean = mountPoints.trim();

            if (mountPointsClean.length() == 0)
            {
                return null;
            }
            else
            {
                return mountPointsClean;
            }
        }
    }

    private String diskGroups()
    {
        if (strDetails == null)
        {
            return null;
        }
        else
        {
            // Same lookup as mountPoints, for the "Disk Groups:" line.
            final Matcher m = regexInfo("^Disk\\s+Groups:\\s.*", strDetails);
            final String diskGroups = findWhat(m, "^Disk\\s+Groups:\\s");

            if (diskGroups == null)
            {
                return null;
            }

            final String diskGroupsClean = diskGroups.trim();
            if (diskGroupsClean.length() == 0)
            {
                return null;
            }
            else
            {
                return diskGroupsClean;
            }
        }
    }


    private String getPwFile()
    {
        // No null check here, so strDetails must be non-null; buildPojo calls this only after that
        // check.
        final Matcher m = regexInfo("^Password\\sfile:.*", strDetails);
        final String pwfile = findWhat(m, "^Password\\sfile:\\s");
        logger.info("Password file: " + pwfile);

        return pwfile;
    }

    private String getSpfileLoc()
    {
        final Matcher m = regexInfo("^Spfile:.*", strDetails);
        final String spfile = findWhat(m, "^Spfile:\\s");
        logger.info("SPFILE: " + spfile);

        return spfile;
    }

    /**
     * Joins the validator's "instance@spfile" rows with commas, rewriting a row with the srvctl
     * spelling when its spfile matches ignoring case. Example: rows "db1@+DATA/SPFILE.ORA" and
     * "db2@/u01/spfiledb2.ora" with spfileLocation "+data/spfile.ora" give
     * "db1@+data/spfile.ora,db2@/u01/spfiledb2.ora". A null spfileLocation never matches, so rows
     * stay as given.
     */
    private String getSpfileDetails(String spfileLocation)
    {
    	logger.info(lang.entxt("SPFILE_QUERY"));

    	List<String> list = racAwareness.getSpfileLocation();
    	List<String> processedRows = new ArrayList<>();
    	
    	// each row is instance@spfile
    	for (String row : list) {
    		logger.info("row " + row);
    		// split drops trailing empty parts, so a row lacking text after '@' makes parts[1]
    		// throw ArrayIndexOutOfBoundsException.
    		String[] parts = row.split("@");
    		String instanceID = parts[0];
    		String spfile = parts[1];
    		
    		if (spfile.equalsIgnoreCase(spfileLocation)) {
    			processedRows.add(String.join("@", instanceID, spfileLocation));
    		} else {
    			processedRows.add(row);
    		}
		}
    	
    	return String.join(",", processedRows);
    }

    /**
     *
     * @return oracle_unqnameを返す
     */
    private String getEnvUnqName()
    {
        // "N/A" means getenv output is unavailable. Output with no ORACLE_UNQNAME line yields null
        // instead, which buildPojo also maps to "N/A".
        if(strEnvVars == null)
        {
            return "N/A";
        }
        else
        {
            final Matcher m = regexInfo("^ORACLE_UNQNAME=.*", strEnvVars);
            final String unqName = findWhat(m, "^ORACLE_UNQNAME=");
            logger.info(lang.entxt("UCM_58", unqName));

            return unqName;  // ORACLE_UNQNAME=を除いた値を返す
        }
    }

    /**
     * @return tns_adminを返す
     */
    private String getEnvTnsAdmin()
    {
        if(strEnvVars == null)
        {
            return "N/A";
        }
        else
        {
            final Matcher m = regexInfo("^TNS_ADMIN=.*", strEnvVars);
            final String tnsAdmin = findWhat(m, "^TNS_ADMIN=");
            logger.info(lang.entxt("UCM_59", tnsAdmin));

            return tnsAdmin; // TNS_ADMIN=を除いた値を返す
        }
    }

    /**
     * Turns "instance@host@spfile" rows into Instance objects. When spfileLocation is given, rows
     * whose spfile matches it ignoring case take the srvctl spelling. A null or empty row list
     * gives one placeholder Instance of "N/A", "N/A", "null".
     */
    private List<Instance> getNodeInstanceInfos(String spfileLocation)
    {
    	logger.info(lang.entxt("START"));
    	logger.info(lang.entxt("RD_M1", spfileLocation));
        List<Instance> ri = new ArrayList<Instance>();

        final List<String> instData = racAwareness.getNodeInstanceInfo();
        if (instData == null || instData.isEmpty())
        {
            logger.error(lang.txt("UCM_54"));
            return Collections.singletonList(new Instance("N/A", "N/A", "null"));
        } 
        else 
        {
        	String instanceName, hostName, spfile;
        	logger.info(lang.entxt("RD_M2", instData.toString()));
        	logger.info(lang.entxt("RD_M3"));
        	for(String row : instData)
        	{
        		logger.info(lang.entxt("RD_M4", row));
        		
        		// each row is instance@host@spfile
        		String[] part = row.split("@");
        		instanceName = part[0];
        		hostName = part[1];
        		// Each row needs at least three '@'-separated parts, or this index throws.
        		spfile = part[2];
        		
        		if (spfileLocation == null)
        		{
        			logger.info("Creating Instance A[" + instanceName + "|" + hostName + "|" + spfile + "]");
        			ri.add(new Instance(instanceName, hostName, spfile));
        		}
        		else
        		{
        			if(spfile.equalsIgnoreCase(spfileLocation))
        			{
        				logger.info("Creating Instance B[" + instanceName + "|" + hostName + "|" + spfileLocation + "]");
        				ri.add(new Instance(instanceName, hostName, spfileLocation));
        			}
        			else
        			{
        				logger.info("Creating Instance C[" + instanceName + "|" + hostName + "|" + spfile + "]");
        				ri.add(new Instance(instanceName, hostName, spfile));
        			}
        		}
        	}
        	logger.info(lang.entxt("RD_M5"));

    		// getDBType reads strDetails, so in buildPojo's null branch the type is STANDALONE and
    		// the list is returned as built.
    		if(this.getDBType() != DBType.RACOneNode)
    		{
    			return ri;
    		}
    		else
    		{
    			return generateRacOneList(ri);
    		}
        }
    }

    /**
     *  初期値はgetNodeInstanceInfos得られるList
     * @param ri
     * @return
     */
    private List<Instance> generateRacOneList(List<Instance>ri)
    {
    	logger.info(lang.entxt("RD_M6"));
        String spfile, iName;
        int startIdx;
        List<String> candidates = getCandidateServers();
        logger.info(lang.entxt("RD_M7", candidates.toString()));
        String candidateInstanceName;
        Instance currentInstance;
        List<Instance> finalInstances = new ArrayList<Instance>();

        // Equal counts mean each candidate server already has an instance row, so the list is
        // kept. Otherwise the first candidate hosting a known instance becomes the current one,
        // and every other candidate gets a derived instance.
        if(candidates.size() == ri.size())
        {
             return ri;
        }
        else
        {
        	currentInstance = findCurrentInstance(candidates, ri);
        	logger.info(lang.entxt("RD_M8", currentInstance.getInstanceName(),currentInstance.getHostName(),currentInstance.getSpfile()));
        	finalInstances.add(currentInstance);
        	String candidateSpFile;
          
        	for (String candidate : candidates)
        	{
        		if(candidate.compareTo(currentInstance.getHostName()) != 0)
        		{
        			logger.info(lang.entxt("RD_M10", candidate));

        			spfile = currentInstance.getSpfile();
        			iName = currentInstance.getInstanceName().toLowerCase(Locale.ENGLISH).trim();
        			// Example: "ORCL_1" lowercases to "orcl_1", whose last two characters are
        			// "_1", so the partner name is "ORCL_2"; any other ending uses replace("_2",
        			// "_1"). replace changes every occurrence, not just the suffix, and a name
        			// shorter than two characters makes substring throw.
        			startIdx = iName.length() - 2;
        			logger.info(lang.entxt("RD_M11", iName));

        			if (iName.substring(startIdx).compareToIgnoreCase("_1") == 0)
        			{
        				logger.info(lang.entxt("RD_M12"));
        				candidateInstanceName = currentInstance.getInstanceName().replace("_1", "_2");
        			}
        			else
        			{
        				logger.info(lang.entxt("RD_M13"));
        				candidateInstanceName = currentInstance.getInstanceName().replace("_2", "_1");
        			}
        			logger.info(lang.entxt("RD_M14", candidateInstanceName));

        			// A path starting with "+" is reused as is. Any other path has the current
        			// instance name swapped, e.g. "/u01/dbs/spfileORCL_1.ora" becomes
        			// "/u01/dbs/spfileORCL_2.ora".
        			if (spfile.startsWith("+"))
        			{
        				candidateSpFile = spfile;
        			}
        			else
        			{
        				candidateSpFile = spfile.replace(currentInstance.getInstanceName(), candidateInstanceName);
        			}

        			logger.info(lang.entxt("RD_M15", candidateInstanceName, candidate, candidateSpFile));
        			finalInstances.add(new Instance(candidateInstanceName, candidate, candidateSpFile));
        		}
        		else
        		{
        			logger.info(lang.entxt("RD_M9", candidate));
        		}
            }
            logger.info(lang.entxt("RD_M16", finalInstances.toString()));
            logger.info(lang.entxt("END"));
            return finalInstances;
        }
    }

    private Instance findCurrentInstance(List<String> candidates, List<Instance> ri)
    {
        Instance currentInstance = null;
        outer:
        for(String candidate : candidates)
        {
            for(Instance instance : ri)
            {
                // A host matches the exact candidate name or a qualified form such as "node1.dom"
                // for candidate "node1". The new Instance keeps the short candidate name, and
                // candidates are scanned in listed order, so the first match wins.
                if(instance.getHostName().equals(candidate) || instance.getHostName().startsWith(candidate + "."))
                {
                    currentInstance = new Instance(instance.getInstanceName(), candidate, instance.getSpfile());
                    break outer;
                }
            }
        }

        if(currentInstance == null)
        {
            // No candidate hosting any instance ends in an IllegalStateException that buildPojo
            // does not catch.
            throw new IllegalStateException();
        }
        else
        {
            return currentInstance;
        }
    }

    private List<String> getCandidateServers()
    {
        final Matcher m = regexInfo("^Candidate\\s+servers:.*", strDetails);
        final String candidateServers = findWhat(m, "^Candidate\\s+servers:\\s+");

        if(candidateServers != null)
        {
            logger.info(lang.entxt("UCM_61", candidateServers));
            // The value is split on commas only, so spaces after commas stay part of the names. A
            // missing line gives an empty list, which leads findCurrentInstance to throw whenever
            // the instance list is non-empty.
            return Arrays.asList(candidateServers.split(","));
        }
        else
        {
            return Collections.emptyList();
        }
    }

    /**
     * Populate values in RACPojo with base data just just gathered.
     * @return instance of RACPojo
     */
    public RACPojo buildPojo()
    {
        // This must run first, since getDBType and every parser below read strDetails.
        setStrDetails();
        if(strDetails == null)
        {
            final List<Instance> instance = getNodeInstanceInfos(null);
            return new RACPojo.RACPojoBuilder().nodes(instance)
                                               .dbType(getDBType())
                                               .isClusterwareResource(false)
                                               .tnsRAC("N/A")
                                               .oracleUnqName("N/A")
                                               .build();
        }
        // getenv and status are fetched only when the config output exists; the reduced branch
        // above fills "N/A" instead.
        setStrEnvVars();
        boolean instRunning = allInstancesRunning();
        final String unqName = getEnvUnqName();
        final String tnsAdmin = getEnvTnsAdmin();

        // The same srvctl spfile path drives both the instance list and spfileDetails, so instance
        // spfiles that match it share its spelling.
        final String spfileLocation = getSpfileLoc();
        final List<Instance> instance = getNodeInstanceInfos(spfileLocation);

        return new RACPojo.RACPojoBuilder().
                                           nodes(instance).
                                           pwFile(getPwFile()).
                                           mountPointPaths(mountPoints()).
                                           diskGroups(diskGroups()).
                                           spfile(spfileLocation).
                                           dbType(getDBType()).
                                           isClusterwareResource(true).
                                           spfileDetails(getSpfileDetails(spfileLocation)).
                                           tnsRAC((tnsAdmin != null) ? tnsAdmin : "N/A").
                                           oracleUnqName((unqName != null) ? unqName : "N/A").
                                           instancesRunnng(instRunning).
                                           build();
    }
}
