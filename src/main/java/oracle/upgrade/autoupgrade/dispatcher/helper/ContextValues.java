package oracle.upgrade.autoupgrade.dispatcher.helper;

public enum ContextValues {
    /**
     * Command line has -R X parameter specified
     */
    rac,
    /**
     * PDB source database has a temp dir to create a file
     */
    noncdb_temp_file,
    /**
     * If defined->non empty String is used for calculation target
     */
    target_cdb_file_dest,
    /**
     * On restoring Job it needs determine if job was restored
     */
    job_was_restored,
    /**
     * In deploy mode it is root,pdbs etc... In classic it is last pdb in the list
     */
    smart_root_execution,
    /**
     * In deploy mode it is root,pdbs etc... In classic all pdbs
     */
    smart_pdbs_execution,
    /**
     * With -status, this attribute will be true if TDE key was already imported.
     */
    skip_tde_key_import,
    /**
     * With -status, this attribute will be true if at least one fixup was executed already
     */
    successful_fixups,
    /**
     * In case we are doing a fast deploy installation
     */
    fast_deploy,
    /**
     * Summmary of dbupgrade command
     */
    dbupgrade_summary_data,
    /**
     * Mark stages already started, in case of the job restarts, the run does not restart
     */
    dbupgrade_stage_started,
    /**
     * Checklist to be used with status command
     */
    checklist,

    /**
     * Storage information, it is used as restoring data: it defines what is the stage to continue.
     */
    dispatcher_stage,
    /**
     * Version of the dispatcher the tool is working on
     */
    dispatcher_version,
    /**
     * Amount of threads configured for the tool
     */
    catctl_threads,
    /**
     * Amount of threads configured for the tool
     */
    catctl_monitor_threads,
    /**
     * GUID for the target database.
     */
    db_guid
}
