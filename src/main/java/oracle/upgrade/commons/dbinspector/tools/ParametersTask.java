/*
 * Reads every initialization parameter of one database container and returns them as a
 * ParametersUnit keyed by parameter name. Each parameter is tagged as deprecated, obsolete or
 * renamed by lookups in a key bundle. call runs one query over v$parameter joined to v$spparameter
 * and builds a Parameter per row. For a non-CDB, or for the CDB$ROOT container, it then runs
 * init_mem_sizes before find_mem_sizes, because the latter reads the minimums the former stores in
 * the memParameters array. findProcessInfo runs last for every container, and all minimums found
 * are written back into the Parameter objects through setMinValue.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Parameters class task for concurrent execution.
 */
public class ParametersTask implements Callable<ParametersUnit> {
	
	/**
	 * Container passed to every query; the value "CDB$ROOT" also lets memory sizing run inside a
	 * CDB.
	 */
	final String conName;
	/**
	 * Keys are looked up as deprecated.<name>, obsolete.<name>, removed.<name> and
	 * renamed.<name>.new_name, .old_value and .new_value.
	 */
	final ResourceBundle params;
	private final ExecuteSql sql;
	private final UpgLogger logger;
	private final UpgradeConfig uc;
	private final Stage stage;
	private final Language lang = Language.getInstance();
	/**
	 * Must map C_DEFAULT_PROCESSES to an integer string whenever a processes row exists, since
	 * findProcessInfo parses it with Integer.parseInt.
	 */
	private final Map<String, String> constants;
	/**
	 * Filled in place at the SteadyUtils index constants by init_mem_sizes and updated by
	 * find_mem_sizes, so the results stay visible through the array reference passed to the
	 * constructor.
	 */
	private final Memparameter_record_t[] memParameters;
	
	public ParametersTask(String conName, ResourceBundle params, ExecuteSql sql, UpgLogger logger, UpgradeConfig uc,
		Stage stage, Map<String, String> constants, Memparameter_record_t[] memParameters) {
		this.conName = conName;
		this.sql = sql;
		this.params = params;
		this.logger = logger;
		this.uc = uc;
		this.stage = stage;
		this.constants = constants;
		this.memParameters = memParameters;
	}
	
	
	
	@Override
	public ParametersUnit call() throws SQLException {
		
		Map<String, Parameter> parameter = new HashMap<>();
		
		// Decides below how db_block_buffers and buffer_pool_recycle are treated; a null result
		// counts as disabled.
		String query = "SELECT value FROM sys.v$parameter WHERE name ='use_indirect_data_buffers';";
		String queryResultStr = sql.simpleQueryNoError(conName, query);
		boolean db_VLM_enabled = queryResultStr != null && queryResultStr.equalsIgnoreCase("TRUE");
		
		// Each row comes back as one string of five fields joined by this delimiter: name, type,
		// value, isdefault and isspecified.
		String queryDelimiter = ":_:";
		// Carriage returns are removed and line feeds become spaces, so a value never breaks its
		// row. nvl turns a parameter with no matching spfile row from the outer join into NOSPF.
		query = "with myTmp as (select instance_name from sys.gv$instance)" +
			"select distinct       vp.name || '" + queryDelimiter + "' ||       vp.type || '" + queryDelimiter + "' ||       " +
			"replace (replace (vp.value, chr(13), ''), chr(10), ' ') || '" + queryDelimiter + "' ||       vp.isdefault || '" + queryDelimiter + "' ||       nvl(vsp.isspecified,'NOSPF') record " + Constants.NEW_LINE +
			"from sys.v$parameter vp left outer join sys.v$spparameter vsp" + Constants.NEW_LINE + "         on vp.name=vsp.name and " +
			"            (vsp.sid='*' or vsp.sid in (select instance_name from myTmp))" + Constants.NEW_LINE + "order by 1;";
		List<String> queryResult = null;
		try {
			queryResult = sql.quickSQL(conName, query);
		} catch (SQLException e) {
			// The failure is logged and rethrown, so call yields no ParametersUnit when the main
			// query fails.
			logger.warn(lang.entxt("CE_PT_M1"), e);
			throw e;
		}
		
		// loop thru results
		for (String line : queryResult) {
			// A value that itself contains the delimiter splits into more than five parts; such
			// rows are logged and skipped.
			String[] part = line.split(queryDelimiter);
			if (part.length != 5) {
				logger.warn(lang.entxt("CE_PT_M2", line, part.length));
				continue;
			}
			
			String name = part[0];
			String type = part[1];
			String value = part[2];
			// Only the exact uppercase TRUE counts as default. isSpecified is false for NOSPF or
			// for false in any case, and true otherwise.
			boolean isDefault = part[3].equals("TRUE");
			boolean isSpecified = part[4].equals("NOSPF") || part[4].equalsIgnoreCase("false") ? false : true;
			
			String obsoleteKey = "obsolete." + part[0];
			String deprecatedKey = "deprecated." + part[0];
			String removedKey = "removed." + part[0];
			
			// aggregate deprecated or obsoleted key
			boolean isObsoleted = false;
			boolean isDeprecated = false;
			
			// A deprecated key wins over obsolete or removed keys, so a parameter listed under
			// both is reported as deprecated only.
			if (SteadyUtils.containsKey(deprecatedKey, params)) {
				isDeprecated = true;
				isObsoleted = false;
			} else if (SteadyUtils.containsKey(obsoleteKey, params) || SteadyUtils.containsKey(removedKey, params)) {
				isObsoleted = true;
			}
			
			// Refactor renamed values
			String renNewNameKey = "renamed." + part[0] + ".new_name";
			String renOldValueKey = "renamed." + part[0] + ".old_value";
			String renNewValueKey = "renamed." + part[0] + ".new_value";
			
			String old_name = part[0];
			String new_name = null;
			boolean isRenamed = false;
			
			// check if param is renamed
			if (SteadyUtils.containsKey(renNewNameKey, params)) {
				
				// When new_name equals the current name, the entry renames a value rather than the
				// parameter. It then counts only if the current value matches one of old_value,
				// ignoring case. For example, name x with old_value list A,B and value b is marked
				// renamed to x. A different new_name renames the parameter outright.
				String newNameValue = params.getString(renNewNameKey);
				
				// Same name: only renamed when the current value is one of the old values
				if (old_name.equals(newNameValue)) {
					List<String> oldValueA = SteadyUtils.cleanValues(params.getString(renOldValueKey));
					for (String s: oldValueA) {
						if (s.equalsIgnoreCase(value)) {
							new_name = newNameValue;
							isRenamed = true;
							break;
						}
					}
				} else {
					new_name = newNameValue;
					isRenamed = true;
				}
			}

			// With VLM enabled these two parameters are not treated as renamed, whatever the
			// bundle says. Without VLM they are marked obsolete.
			if (old_name.equalsIgnoreCase("db_block_buffers") || old_name.equalsIgnoreCase("buffer_pool_recycle")) {
				if (db_VLM_enabled) {
					isRenamed = false;
				} else {
					isObsoleted = true;
				}
			}
			
			// Stays empty unless the parameter is renamed and its value lists line up.
			Map<String, String> newValue = new HashMap<String, String>();
			// Usually if a parameter is renamed there is only one to one mapping for its value
			if (isRenamed) {
				// get oldValue and new Value
				List<String> oldValueA = SteadyUtils.cleanValues(params.getString(renOldValueKey));
				List<String> newValueA = SteadyUtils.cleanValues(params.getString(renNewValueKey));
				
				// Pairs are matched by position, so the two lists must be the same length;
				// otherwise an error is logged and the map stays empty. For example, old A,B and
				// new A,C give {B=C}, because A to A is equal ignoring case and is left out.
				if (oldValueA.size() == newValueA.size()) {
					for (int idx = 0; idx < oldValueA.size(); idx ++) {
						if (oldValueA.get(idx).equalsIgnoreCase(newValueA.get(idx))) {
							// Matched
						} else {
							newValue.put(oldValueA.get(idx), newValueA.get(idx));
						}
					}
				} else {
					logger.error(lang.entxt("CE_PARAMS_ERR", oldValueA.toString(), newValueA.toString()),
						lang.txt("CE_PARAMS_ERR", oldValueA.toString(), newValueA.toString()));
				}
			}
			
			// When database version is XE, then remember that this is obsoleted
			if (old_name.equals("sessions") && uc.getDbEdition() == DbEdition.XE) {
				// The XE edition marks sessions obsolete regardless of the bundle.
				isObsoleted = true;
			}
			
			// For unusual parameters, when extra actions has to be taken
			long minValue = 0;
			
			// Every parameter starts with minimum 0; findProcessInfo and find_mem_sizes raise it
			// afterwards. A later row with the same name replaces the earlier entry.
			parameter.put(name, new Parameter(name, value, type, isDefault, isSpecified, isObsoleted, isDeprecated, isRenamed, new_name, newValue, minValue));
			
		}
		
		// Memory sizing runs for a non-CDB, or in a CDB only for the root container.
		// init_mem_sizes must come first, because find_mem_sizes reads the old and min values it
		// stores.
		if (!uc.isCdb() || conName.equalsIgnoreCase("CDB$ROOT")) {
			init_mem_sizes(parameter);
			find_mem_sizes(parameter);
		}
		
		// Runs for every container after memory sizing, and may raise the processes minimum.
		findProcessInfo(conName, parameter);
		
		return new ParametersUnit(conName, parameter);
		
	}
	
	
	/**
	 * Fill in information about Processes.
	 * @param conName - container name
	 * @param parameters - map of Steady parameters
	 */
   private void findProcessInfo(String conName, Map<String, Parameter> parameters) {
	   
	   // PDB count for this stage; it only matters when the database is a CDB.
	   long db_n_pdbs = uc.getPdbNamesList(stage).size();
	   if (parameters.containsKey("processes")) {
		   Parameter para = parameters.get("processes");
		   // The starting minimum for processes comes from the C_DEFAULT_PROCESSES constant.
		   para.setMinValue(Integer.parseInt(constants.get("C_DEFAULT_PROCESSES")));
		   parameters.put("processes", para);
	   }
	   
	   long db_cpus = uc.getCpu().getCpuCount();
	   
	   // get current value of "processes"
	   String query = "select value from sys.v$parameter where name = \'processes\';";
	   String queryResult = sql.simpleQueryNoError(conName, query);
	   // A null result counts as 0; the next step lifts this to the default minimum when that is
	   // larger.
	   long processes_value_now = queryResult != null ? Long.parseLong(queryResult) : 0;
	   // if the "processes" value in Steady Params is greater than the current value, default to Steady
	   if (parameters.get("processes") != null && processes_value_now < parameters.get("processes")
		   .getMinValue()) {
		   processes_value_now = parameters.get("processes").getMinValue();
	   }
	   
	   // get number of background processes currently running
	   query = "select count(*) from sys.v$process where pname is not null and pname not like 'P0%';";
	   // Background processes are those whose name does not start with P0; the next query counts
	   // the P0 ones as parallel slaves.
	   queryResult = sql.simpleQueryNoError(conName, query);
	   long n_background_proc_running = queryResult != null ? Long.parseLong(queryResult)
		   : 0;
	   
	   // get number of parallel query slaves currently running
	   query = "select count(*) from sys.v$process where pname like 'P0%';";
	   queryResult = sql.simpleQueryNoError(conName, query);
	   long n_para_slaves_running = queryResult != null ? Long.parseLong(queryResult) : 0;
	   
	   query = "select value from sys.v$parameter where name = \'parallel_min_servers\';";
	   queryResult = sql.simpleQueryNoError(conName, query);
	   long n_min_para_slaves_can_run = queryResult != null ? Long.parseLong(queryResult)
		   : 0;
	   // The running slave count is taken as at least parallel_min_servers.
	   if (n_para_slaves_running < n_min_para_slaves_can_run) {
		   n_para_slaves_running = n_min_para_slaves_can_run; // new minimum
	   }
	   
	   // get the max number of parallel query slaves that can run
	   query = "select value from sys.v$parameter where name = \'parallel_max_servers\';";
	   queryResult = sql.simpleQueryNoError(conName, query);
	   long n_max_para_slaves_can_run = queryResult != null ? Long.parseLong(queryResult) : 0;
	   
	   // get the parallel threads per cpu (basically parallelism)
	   query = "select value from sys.v$parameter where name = \'parallel_threads_per_cpu\';";
	   queryResult = sql.simpleQueryNoError(conName, query);
	   long para_threads_per_cpu = queryResult != null ? Long.parseLong(queryResult) : 0;
		
		// Number of PDBs run in parallel: 0 for a non-CDB, otherwise the PDB count capped at half
		// the CPUs using integer division. Example: 8 CPUs and 5 PDBs give 4, and 8 CPUs and 3
		// PDBs give 3. One CPU gives 1, because 1/2 is 0 and any PDB count passes the test.
		long pdbs_para;
		if (!uc.isCdb())       // non-cdb database
		{
			pdbs_para = 0;
		}
		else {
			if (db_n_pdbs >= (db_cpus / 2)) {
				if (db_cpus == 1) {
					pdbs_para = 1;
				} else {
					pdbs_para = db_cpus / 2;
				}
			}
			else {
				pdbs_para = db_n_pdbs;
			}
		}
		
		// Slaves that could run are CPUs times threads per CPU, plus two per parallel PDB, capped
		// at parallel_max_servers. For example, 8 CPUs, 2 threads and 4 PDBs give 16+8=24, cut to
		// 20 if parallel_max_servers is 20.
		long n_para_slaves_can_run = db_cpus * para_threads_per_cpu + pdbs_para * 2;
		if (n_para_slaves_can_run >= n_max_para_slaves_can_run) {
			n_para_slaves_can_run = n_max_para_slaves_can_run;
		}
		
		// Four user processes per parallel PDB, or four when pdbs_para is 0, as for a non-CDB.
		long n_user_proc_to_run;
		if (pdbs_para == 0) {
			n_user_proc_to_run = 4;
		} else {
			n_user_proc_to_run = pdbs_para * 4;
		}
		
		long n_total_proc_to_run;
		// The larger of the running and possible slave counts is added to the background and user
		// counts; for example, 40 background, 16 user and 20 slaves give 76.
		if (n_para_slaves_can_run <= n_para_slaves_running) {
			n_total_proc_to_run = n_background_proc_running + n_user_proc_to_run + n_para_slaves_running;
		} else {
			n_total_proc_to_run = n_background_proc_running + n_user_proc_to_run + n_para_slaves_can_run;
		}
		
		// processes is only raised here: its minimum becomes the total when the total exceeds the
		// effective current value, and is left as is otherwise.
		if (n_total_proc_to_run > processes_value_now) {
			long processes_value_to_set = n_total_proc_to_run;
			// update minimum value for "processes"
			Parameter tempPara = parameters.get("processes");
			tempPara.setMinValue(processes_value_to_set);
			parameters.put("processes", tempPara);	// overwrite/update it
		}
	}
   
   /**
    * Initialize all values used for memory parameters, all get set here except for sga/pga targets,
    * which will be found/calculated in find_mem_sizes.
    */
   private void init_mem_sizes(Map<String, Parameter> parameters) {
	   
	   // memparam_record[0] will hold db_cache_size information
	   memParameters[SteadyUtils.DB_CACHE_SIZE] = new Memparameter_record_t();
	   // Each of the eight records is rebuilt the same way. old_value is the current value parsed
	   // as a double, or 0 with isdefault true when the parameter is absent; min, new and dif
	   // start at 0 and display at false. A non-numeric value makes Double.parseDouble throw out
	   // of call.
	   memParameters[SteadyUtils.DB_CACHE_SIZE].name = "db_cache_size";
	   memParameters[SteadyUtils.DB_CACHE_SIZE].old_value = (parameters.get("db_cache_size") == null ? 0 : Double.parseDouble(parameters.get("db_cache_size").getValue()));
	   memParameters[SteadyUtils.DB_CACHE_SIZE].min_value = 0;
	   memParameters[SteadyUtils.DB_CACHE_SIZE].new_value = 0;
	   memParameters[SteadyUtils.DB_CACHE_SIZE].dif_value = 0;
	   memParameters[SteadyUtils.DB_CACHE_SIZE].isdefault = parameters.get("db_cache_size") == null ? true : parameters.get("db_cache_size").isDefault();
	   memParameters[SteadyUtils.DB_CACHE_SIZE].display = false;
	   
	   // memparam_record[1] will hold java_pool_size information
	   memParameters[SteadyUtils.JAVA_POOL_SIZE] = new Memparameter_record_t();
	   memParameters[SteadyUtils.JAVA_POOL_SIZE].name = "java_pool_size";
	   memParameters[SteadyUtils.JAVA_POOL_SIZE].old_value = (parameters.get("java_pool_size") == null ? 0 : Double.parseDouble(parameters.get("java_pool_size").getValue()));
	   memParameters[SteadyUtils.JAVA_POOL_SIZE].min_value = 0;
	   memParameters[SteadyUtils.JAVA_POOL_SIZE].new_value = 0;
	   memParameters[SteadyUtils.JAVA_POOL_SIZE].dif_value = 0;
	   memParameters[SteadyUtils.JAVA_POOL_SIZE].isdefault = parameters.get("java_pool_size") == null ? true : parameters.get("java_pool_size").isDefault();
	   memParameters[SteadyUtils.JAVA_POOL_SIZE].display = false;
	   
	   // memparam_record[2] will hold shared_pool_size information
	   memParameters[SteadyUtils.SHARED_POOL_SIZE] = new Memparameter_record_t();
	   memParameters[SteadyUtils.SHARED_POOL_SIZE].name = "shared_pool_size";
	   memParameters[SteadyUtils.SHARED_POOL_SIZE].old_value = (parameters.get("shared_pool_size") == null ? 0 : Double.parseDouble(parameters.get("shared_pool_size").getValue()));
	   memParameters[SteadyUtils.SHARED_POOL_SIZE].min_value = 0;
	   memParameters[SteadyUtils.SHARED_POOL_SIZE].new_value = 0;
	   memParameters[SteadyUtils.SHARED_POOL_SIZE].dif_value = 0;
	   memParameters[SteadyUtils.SHARED_POOL_SIZE].isdefault = parameters.get("shared_pool_size") == null ? true : parameters.get("shared_pool_size").isDefault();
	   memParameters[SteadyUtils.SHARED_POOL_SIZE].display = false;
	   
	   // memparam_record[3] will hold large_pool_size information
	   memParameters[SteadyUtils.LARGE_POOL_SIZE] = new Memparameter_record_t();
	   memParameters[SteadyUtils.LARGE_POOL_SIZE].name = "large_pool_size";
	   memParameters[SteadyUtils.LARGE_POOL_SIZE].old_value = (parameters.get("large_pool_size") == null ? 0 : Double.parseDouble(parameters.get("large_pool_size").getValue()));
	   memParameters[SteadyUtils.LARGE_POOL_SIZE].min_value = 0;
	   memParameters[SteadyUtils.LARGE_POOL_SIZE].new_value = 0;
	   memParameters[SteadyUtils.LARGE_POOL_SIZE].dif_value = 0;
	   memParameters[SteadyUtils.LARGE_POOL_SIZE].isdefault = parameters.get("large_pool_size") == null ? true : parameters.get("large_pool_size").isDefault();
	   memParameters[SteadyUtils.LARGE_POOL_SIZE].display = false;
	   
	   // memparam_record[4] will hold streams_pool_size information
	   memParameters[SteadyUtils.STREAMS_POOL_SIZE] = new Memparameter_record_t();
	   memParameters[SteadyUtils.STREAMS_POOL_SIZE].name = "streams_pool_size";
	   memParameters[SteadyUtils.STREAMS_POOL_SIZE].old_value = (parameters.get("streams_pool_size") == null ? 0 : Double.parseDouble(parameters.get("streams_pool_size").getValue()));
	   memParameters[SteadyUtils.STREAMS_POOL_SIZE].min_value = 0;
	   memParameters[SteadyUtils.STREAMS_POOL_SIZE].new_value = 0;
	   memParameters[SteadyUtils.STREAMS_POOL_SIZE].dif_value = 0;
	   memParameters[SteadyUtils.STREAMS_POOL_SIZE].isdefault = parameters.get("streams_pool_size") == null ? true : parameters.get("streams_pool_size").isDefault();
	   memParameters[SteadyUtils.STREAMS_POOL_SIZE].display = false;
	   
	   // memparam_record[5] will hold pga_aggregate_target information
	   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET] = new Memparameter_record_t();
	   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].name = "pga_aggregate_target";
	   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].old_value = (parameters.get("pga_aggregate_target") == null ? 0 : Double.parseDouble(parameters.get("pga_aggregate_target").getValue()));
	   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value = 0;
	   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].new_value = 0;
	   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].dif_value = 0;
	   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].isdefault = parameters.get("pga_aggregate_target") == null ? true : parameters.get("pga_aggregate_target").isDefault();
	   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].display = false;
	   
	   // memparam_record[6] will hold sga_target information
	   memParameters[SteadyUtils.SGA_TARGET] = new Memparameter_record_t();
	   memParameters[SteadyUtils.SGA_TARGET].name = "sga_target";
	   memParameters[SteadyUtils.SGA_TARGET].old_value = (parameters.get("sga_target") == null ? 0 : Double.parseDouble(parameters.get("sga_target").getValue()));
	   memParameters[SteadyUtils.SGA_TARGET].min_value = 0;
	   memParameters[SteadyUtils.SGA_TARGET].new_value = 0;
	   memParameters[SteadyUtils.SGA_TARGET].dif_value = 0;
	   memParameters[SteadyUtils.SGA_TARGET].isdefault = parameters.get("sga_target") == null ? true : parameters.get("sga_target").isDefault();
	   memParameters[SteadyUtils.SGA_TARGET].display = false;
	   
	   // memparam_record[7] will hold memory_target information
	   memParameters[SteadyUtils.MEMORY_TARGET] = new Memparameter_record_t();
	   memParameters[SteadyUtils.MEMORY_TARGET].name = "memory_target";
	   memParameters[SteadyUtils.MEMORY_TARGET].old_value = (parameters.get("memory_target") == null ? 0 : Double.parseDouble(parameters.get("memory_target").getValue()));
	   memParameters[SteadyUtils.MEMORY_TARGET].min_value = 0;
	   memParameters[SteadyUtils.MEMORY_TARGET].new_value = 0;
	   memParameters[SteadyUtils.MEMORY_TARGET].dif_value = 0;
	   memParameters[SteadyUtils.MEMORY_TARGET].isdefault = parameters.get("memory_target") == null ? true : parameters.get("memory_target").isDefault();
	   memParameters[SteadyUtils.MEMORY_TARGET].display = false;
		
		// Minimums are whole megabytes multiplied by Constants.c_mb. db_cache_size gets 48 and
		// streams_pool_size gets 0 in both CDB and non-CDB cases.
		memParameters[SteadyUtils.DB_CACHE_SIZE].min_value = 48 * Constants.c_mb;  // initial cache min_value, in bytes
		memParameters[SteadyUtils.STREAMS_POOL_SIZE].min_value = 0; // streams_pool_size min_value
		
		// Query to check if NUMA POOL exists
		String query = "select sum(bytes) from sys.v$sgastat where pool='numa pool' group by pool;";
		// The numa pool size, summed from v$sgastat in CDB$ROOT, is added to both targets below.
		// No row, a non-numeric result or a query error leaves it 0.
		long numa_pool;
		try {
			numa_pool = Long.parseLong(sql.quickSQL("CDB$ROOT", query).get(0));
		} catch (Exception e) {
			numa_pool = 0;
		}
		
		if (!uc.isCdb())        // non-cdb database
		{
			// A non-CDB gets fixed minimums of 8 MB large pool, 112 MB java pool, 660 MB shared
			// pool and 64 MB PGA.
			memParameters[SteadyUtils.LARGE_POOL_SIZE].min_value = 8 * Constants.c_mb;  // large_pool_size
			memParameters[SteadyUtils.JAVA_POOL_SIZE].min_value = 112 * Constants.c_mb; // java_pool_size
			memParameters[SteadyUtils.SHARED_POOL_SIZE].min_value = 660.0 * Constants.c_mb; // shared_pool_size
			memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value = 64 * Constants.c_mb; // pga min_value
		}
		else                    // cdb database
		{
			int pdbs_para;  // # of pdbs can be run in parallel
			try {
				// If counting parallel PDBs fails, one is assumed, which selects the single-PDB
				// minimums below.
				pdbs_para = SteadyUtils.num_pdbs_upg_in_parallel(uc, sql, logger);
			} catch (Exception e) {
				pdbs_para = 1;
			}
			
			memParameters[SteadyUtils.LARGE_POOL_SIZE].min_value = 64 * Constants.c_mb;  // large_pool_size
			if (pdbs_para == 1) {
				memParameters[SteadyUtils.JAVA_POOL_SIZE].min_value = 112 * Constants.c_mb; // java_pool_size
			} else {
				// For example, 3 parallel PDBs give (64*3+16) = 208 MB of java pool.
				memParameters[SteadyUtils.JAVA_POOL_SIZE].min_value = ((64 * pdbs_para) + 16) * Constants.c_mb; // java_pool_size
			}
			
			// Shared pool grows by 120 MB per extra parallel PDB and 3 MB per PDB name; 3 parallel
			// PDBs and 10 names give 660+240+30 = 930 MB.
			memParameters[SteadyUtils.SHARED_POOL_SIZE].min_value = (660.0 + (pdbs_para - 1) * 120 + uc.getPdbNamesList(stage).size() * 3) * Constants.c_mb; // shared_pool_size
			if (pdbs_para == 1) {
				memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value = 64 * Constants.c_mb; // pga min_value
			} else {
				memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value = 320 * Constants.c_mb; // pga min_value
			}
		}
		
		// The sga_target minimum sums the five SGA pool minimums plus the numa pool, and
		// memory_target adds the PGA minimum as well. For a non-CDB this is 48+112+660+8+0 = 828
		// MB for SGA and 892 MB for memory, each plus numa_pool.
		memParameters[SteadyUtils.SGA_TARGET].min_value = memParameters[SteadyUtils.DB_CACHE_SIZE].min_value + memParameters[SteadyUtils.JAVA_POOL_SIZE].min_value + memParameters[SteadyUtils.SHARED_POOL_SIZE].min_value + memParameters[SteadyUtils.LARGE_POOL_SIZE].min_value + memParameters[SteadyUtils.STREAMS_POOL_SIZE].min_value + numa_pool; // sga_target min_value
		memParameters[SteadyUtils.MEMORY_TARGET].min_value = memParameters[SteadyUtils.DB_CACHE_SIZE].min_value + memParameters[SteadyUtils.JAVA_POOL_SIZE].min_value + memParameters[SteadyUtils.SHARED_POOL_SIZE].min_value + memParameters[SteadyUtils.LARGE_POOL_SIZE].min_value + memParameters[SteadyUtils.STREAMS_POOL_SIZE].min_value + memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value + numa_pool; // memory_target min_value
	}
	
	/**
	 * Find the new memory values for memory_target, sga_target, and pga.
	 */
	private void find_mem_sizes(Map<String, Parameter> parameters) {
	   
	   // Exactly one branch runs, chosen by which target is nonzero: memory_target first, then
	   // sga_target. Otherwise each pool is checked against its minimum on its own.
	   if (memParameters[SteadyUtils.MEMORY_TARGET].old_value != 0) // memory_target_set
	   {
		   // calculate new_value of SGA parameters
		   find_sga_mem_values();
		   // calculate new_value of memory_target
		   if (memParameters[SteadyUtils.MEMORY_TARGET].new_value > memParameters[SteadyUtils.MEMORY_TARGET].old_value) {
			   // display is decided before the 256 MB margin is added, so a memory_target at most
			   // 256 MB above the computed value is not flagged, even though new_value still
			   // grows.
			   memParameters[SteadyUtils.MEMORY_TARGET].display = true;
		   } // new_value needs to be updated
		   memParameters[SteadyUtils.MEMORY_TARGET].new_value = memParameters[SteadyUtils.MEMORY_TARGET].new_value + 256 * Constants.c_mb; //diff between min and optimal is 256M
		   
		   if (memParameters[SteadyUtils.SGA_TARGET].old_value != 0) // sga_target_set
		   {
			   // With sga_target also set, memory_target must cover the current SGA plus PGA plus
			   // 128 MB. For example, 2048 MB SGA and 512 MB PGA give 2688 MB, which is used when
			   // it exceeds the value above.
			   long mtgval = (long) (memParameters[SteadyUtils.SGA_TARGET].old_value + memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].old_value + 128 * Constants.c_mb); //the diff between mtg.min and mtg.opt is 128M
			   if (mtgval > memParameters[SteadyUtils.MEMORY_TARGET].new_value) {
				   memParameters[SteadyUtils.MEMORY_TARGET].new_value = mtgval;
			   }
		   }
	   } else if (memParameters[SteadyUtils.SGA_TARGET].old_value != 0) // sga_target_set
	   {
		   // calculate new_value of SGA parameters
		   find_sga_mem_values();
		   // Here the 128 MB margin is added only when sga_target needs raising.
		   if (memParameters[SteadyUtils.SGA_TARGET].new_value > memParameters[SteadyUtils.SGA_TARGET].old_value) {
			   memParameters[SteadyUtils.SGA_TARGET].display = true;
			   memParameters[SteadyUtils.SGA_TARGET].new_value = memParameters[SteadyUtils.SGA_TARGET].new_value + 128 * Constants.c_mb; //the diff between min and optimal is 128M
		   }
		   
		   // Check if Params has PGA aggregate target
		   if (parameters.get("pga_aggregate_target") == null || memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].old_value < memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value) {
			   // A missing pga_aggregate_target row, or one below its minimum, is raised to that
			   // minimum.
			   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].display = true;
			   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].new_value = memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value;
		   }
	   } else {
	
		   // sga params
		   
		   // db_cache_size
		   if (parameters.get("db_cache_size") == null || memParameters[SteadyUtils.DB_CACHE_SIZE].old_value < memParameters[SteadyUtils.DB_CACHE_SIZE].min_value) {
			   // A missing or below-minimum pool gets its minimum as new_value; large_pool_size
			   // and streams_pool_size are not checked in this branch.
			   memParameters[SteadyUtils.DB_CACHE_SIZE].display = true;
			   memParameters[SteadyUtils.DB_CACHE_SIZE].new_value = memParameters[SteadyUtils.DB_CACHE_SIZE].min_value;
		   }
		   
		   // java_pool_size
		   if (parameters.get("java_pool_size") == null || memParameters[SteadyUtils.JAVA_POOL_SIZE].old_value < memParameters[SteadyUtils.JAVA_POOL_SIZE].min_value) {
			   memParameters[SteadyUtils.JAVA_POOL_SIZE].display = true;
			   memParameters[SteadyUtils.JAVA_POOL_SIZE].new_value = memParameters[SteadyUtils.JAVA_POOL_SIZE].min_value;
		   }
		   
		   // shared_pool_size
		   if (parameters.get("shared_pool_size") == null || memParameters[SteadyUtils.SHARED_POOL_SIZE].old_value < memParameters[SteadyUtils.SHARED_POOL_SIZE].min_value) {
			   memParameters[SteadyUtils.SHARED_POOL_SIZE].display = true;
			   memParameters[SteadyUtils.SHARED_POOL_SIZE].new_value = memParameters[SteadyUtils.SHARED_POOL_SIZE].min_value;
		   }
		   
		   // non-sga params
		   // pga_aggregate_target
		   if (parameters.get("pga_aggregate_target") == null || memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].old_value < memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value) {
			   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].display = true;
			   memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].new_value = memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value;
		   }
	   }
	   // change the display flag on these back to false, as they aren't being compared
	   memParameters[SteadyUtils.LARGE_POOL_SIZE].display = false; // large_pool_size
	   // Clearing db_cache_size means a value flagged in the last branch does not reach the map.
	   // The map is updated below only for memory_target, sga_target, pga_aggregate_target,
	   // java_pool_size and shared_pool_size.
	   memParameters[SteadyUtils.STREAMS_POOL_SIZE].display = false; // streams_pool_size
	   memParameters[SteadyUtils.DB_CACHE_SIZE].display = false; // db_cache_size
		
		// Update Parameters Map
		if (memParameters[SteadyUtils.MEMORY_TARGET].display) {
			Parameter para = parameters.get("memory_target");
			if (para != null) {
				// The cast truncates any fraction of the double; a flagged record with no matching
				// Parameter in the map is skipped.
				para.setMinValue((long) memParameters[SteadyUtils.MEMORY_TARGET].new_value);
				parameters.put("memory_target", para);
			}
		}
		
		if (memParameters[SteadyUtils.SGA_TARGET].display) {
			Parameter para = parameters.get("sga_target");
			if (para != null) {
				para.setMinValue((long) memParameters[SteadyUtils.SGA_TARGET].new_value);
				parameters.put("sga_target", para);
			}
		}
		
		if (memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].display) {
			Parameter para = parameters.get("pga_aggregate_target");
			if (para != null) {
				para.setMinValue((long) memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].new_value);
				parameters.put("pga_aggregate_target", para);
			}
		}
		
		if (memParameters[SteadyUtils.JAVA_POOL_SIZE].display) {
			Parameter para = parameters.get("java_pool_size");
			if (para != null) {
				para.setMinValue((long) memParameters[SteadyUtils.JAVA_POOL_SIZE].new_value);
				parameters.put("java_pool_size", para);
			}
		}
		
		if (memParameters[SteadyUtils.SHARED_POOL_SIZE].display) {
			Parameter para = parameters.get("shared_pool_size");
			if (para != null) {
				para.setMinValue((long) memParameters[SteadyUtils.SHARED_POOL_SIZE].new_value);
				parameters.put("shared_pool_size", para);
			}
		}
		
	}
	
	/**
	 * Adds how far each pool exceeds its minimum to the SGA and memory minimums, so a target keeps
	 * room for pools already sized above minimum. A pool at or below its minimum keeps the
	 * dif_value 0 set by init_mem_sizes, and PGA excess counts toward memory_target only. For
	 * example, a non-CDB with db_cache_size 200 MB and the other pools at minimum gets dif 152 MB,
	 * so sga_target new_value is 828+152 = 980 MB plus numa_pool.
	 */
	private void find_sga_mem_values() {
		if (memParameters[SteadyUtils.DB_CACHE_SIZE].old_value > memParameters[SteadyUtils.DB_CACHE_SIZE].min_value) {
			memParameters[SteadyUtils.DB_CACHE_SIZE].dif_value = memParameters[SteadyUtils.DB_CACHE_SIZE].old_value - memParameters[SteadyUtils.DB_CACHE_SIZE].min_value;
		}
		if (memParameters[SteadyUtils.JAVA_POOL_SIZE].old_value > memParameters[SteadyUtils.JAVA_POOL_SIZE].min_value) {
			memParameters[SteadyUtils.JAVA_POOL_SIZE].dif_value = memParameters[SteadyUtils.JAVA_POOL_SIZE].old_value - memParameters[SteadyUtils.JAVA_POOL_SIZE].min_value;
		}
		if (memParameters[SteadyUtils.SHARED_POOL_SIZE].old_value > memParameters[SteadyUtils.SHARED_POOL_SIZE].min_value) {
			memParameters[SteadyUtils.SHARED_POOL_SIZE].dif_value = memParameters[SteadyUtils.SHARED_POOL_SIZE].old_value - memParameters[SteadyUtils.SHARED_POOL_SIZE].min_value;
		}
		if (memParameters[SteadyUtils.LARGE_POOL_SIZE].old_value > memParameters[SteadyUtils.LARGE_POOL_SIZE].min_value) {
			memParameters[SteadyUtils.LARGE_POOL_SIZE].dif_value = memParameters[SteadyUtils.LARGE_POOL_SIZE].old_value - memParameters[SteadyUtils.LARGE_POOL_SIZE].min_value;
		}
		if (memParameters[SteadyUtils.STREAMS_POOL_SIZE].old_value > memParameters[SteadyUtils.STREAMS_POOL_SIZE].min_value) {
			memParameters[SteadyUtils.STREAMS_POOL_SIZE].dif_value = memParameters[SteadyUtils.STREAMS_POOL_SIZE].old_value - memParameters[SteadyUtils.STREAMS_POOL_SIZE].min_value;
		}
		if (memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].old_value > memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value) {
			memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].dif_value = memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].old_value - memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].min_value;
		}
		
		// sga_target, non_deferred min_value
		memParameters[SteadyUtils.SGA_TARGET].new_value = memParameters[SteadyUtils.SGA_TARGET].min_value + memParameters[SteadyUtils.DB_CACHE_SIZE].dif_value +
			memParameters[SteadyUtils.JAVA_POOL_SIZE].dif_value + memParameters[SteadyUtils.SHARED_POOL_SIZE].dif_value + memParameters[SteadyUtils.LARGE_POOL_SIZE].dif_value +
			memParameters[SteadyUtils.STREAMS_POOL_SIZE].dif_value;
		
		// memory_target, non_deferred min_value
		memParameters[SteadyUtils.MEMORY_TARGET].new_value = memParameters[SteadyUtils.MEMORY_TARGET].min_value + memParameters[SteadyUtils.DB_CACHE_SIZE].dif_value +
			memParameters[SteadyUtils.JAVA_POOL_SIZE].dif_value + memParameters[SteadyUtils.SHARED_POOL_SIZE].dif_value + memParameters[SteadyUtils.LARGE_POOL_SIZE].dif_value +
			memParameters[SteadyUtils.STREAMS_POOL_SIZE].dif_value + memParameters[SteadyUtils.PGA_AGGREGATE_TARGET].dif_value;
	}
	
	
}
