-- Session settings for the SQL*Plus sessions the program starts (found through SQLPATH/ORACLE_PATH):
-- undo what a user's login or glogin script may have set, so the answers read back stay plain.
set sqlprompt ""
set timing off
set time off
set autotrace off
set termout on
set trimout on
set trimspool on
