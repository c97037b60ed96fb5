/*
 * Recommends action before upgrade when audit tables sit in an encrypted tablespace while the
 * encryption wallet is not open. It works through a PL/SQL block that checkCode returns and that
 * prints FAILURE or SUCCESS. The block first reads the release and picks a wallet query suited to
 * it. It examines tablespaces only when that query finds a wallet that is not open. The
 * constructor limits the check to the range set by minIncVersion and maxExcVersion.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/*
 * Check whether audit tables are stored in an encrypted tablespace
 * while the encryption wallet is not open.
 */
@CheckInfo (
        contact = "EBROWN",
        fixable = false,
        lastModified = "05/13/17")
public class audit_records extends Check
{

   public audit_records(ChecksEngine engine)
   {
     super(engine);

     PDBCompatible = true;
     fixable = false;
     minIncVersion = Version.V101;
     maxExcVersion = Version.V112;
     stage = Stage.PRECHECKS;
     severity = Check.Severity.RECOMMEND;
   }

   // The tablespace tests treat bit 16384 of ts$.flags as the encrypted marker and stop at the
   // first FAILURE. AUD$ and FGA_LOG$ owned by SYS or SYSTEM are tested first, then
   // AUDSYS.AUD$UNIFIED. Its tablespaces are read from tabpart$ when a partobj$ row marks it
   // partitioned, and from tab$ otherwise.
   @Override
   public Action checkCode(String oh, String conName)
            throws SQLException
   {
     // SUBSTR(version,1,4) keeps four characters, so 11.2.0.4.0 becomes 11.2 and selects the query
     // that avoids the wallet_type column. That query orders wallets by wrl_type descending, keeps
     // the first, and counts it if it is not OPEN, giving 0 or 1. Other releases count each
     // PRIMARY, SINGLE or UNKNOWN wallet that is not OPEN. A count of 0 skips all tablespace tests
     // and prints SUCCESS. A missing CATPROC row reaches the NO_DATA_FOUND handler, which also
     // prints SUCCESS.
     String checkCode = engine.assemble(
       "DECLARE",
       "  aud_ts_encrypted NUMBER := 0;",
       "  uniaud_ts_encrypted NUMBER := 0;",
       "  wallet_open_status NUMBER := 0;",
       "  uniaud_is_part NUMBER := 0;",
       "  db_version     VARCHAR2(5);",
       "",
       "BEGIN",

       "  -- Get the current db version",
       "  SELECT SUBSTR(version,1,4) INTO db_version FROM sys.registry$",
       "  WHERE cid = 'CATPROC';",
       "",
       "  IF db_version IN ('11.2') THEN",
       "    -- Bug 23539027:Do not reference WALLET_TYPE column of SYS.V$ENCRYPTION_WALLET",
       "    -- view as it does not exist in 11.2* DB vesrions",
       "    -- Check if Oracle Encryption Wallet is Open",
       "    EXECUTE IMMEDIATE 'SELECT count(*) FROM ' ||",
       "    '(SELECT status, wrl_type FROM sys.v$encryption_wallet ORDER BY ' ||",
       "    ' wrl_type DESC) ks WHERE ROWNUM < 2 and ' ||",
       "    'ks.status <> ''OPEN''' INTO wallet_open_status; ",
       "  ELSE",
       "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.v$encryption_wallet WHERE ' ||",
       "    'status <> ''OPEN'' AND ' ||",
       "    'wallet_type IN (''PRIMARY'', ''SINGLE'', ''UNKNOWN'')' INTO ",
       "    wallet_open_status;",
       "  END IF;",
       "",
       "  IF (wallet_open_status > 0) THEN -- Wallet Not Open",
       "",
       "    -- Check if AUD$/FGA_LOG$ is stored into an Encrypted Tablespace",
       "    SELECT count(*) INTO aud_ts_encrypted FROM sys.ts$ t1, sys.tab$ t2",
       "    WHERE (t1.ts# = t2.ts#)",
       "    AND (bitand(t1.flags, 16384)=16384) -- encrypted tablespace bit check",
       "    AND t2.obj# IN (SELECT o.obj# FROM sys.obj$ o WHERE",
       "                    o.name IN ('AUD$', 'FGA_LOG$') AND (o.type# = 2)",
       "                    AND o.owner# IN (SELECT u.user# FROM sys.user$ u",
       "                    WHERE u.name IN ('SYS', 'SYSTEM') AND (u.type# = 1)));",
       "",
       "    IF (aud_ts_encrypted > 0) THEN",
       "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
       "      RETURN;",
       "    END IF;",
       "",
       "    -- Check if AUDSYS.AUD$UNIFIED is stored into an Encrypted Tablespace",
       "    -- Before that, first check if AUDSYS.AUD$UNIFIED is Partitioned",
       "    SELECT count(*) INTO uniaud_is_part FROM",
       "    sys.partobj$ p, sys.obj$ o, sys.user$ u WHERE",
       "    (p.obj# = o.obj#) AND (o.type# = 2) AND (o.name = 'AUD$UNIFIED') AND",
       "    (o.owner# = u.user#) AND (u.name = 'AUDSYS') AND (u.type# = 1);",
       "",
       "    IF (uniaud_is_part > 0) THEN  -- AUDSYS.AUD$UNIFIED is Partitioned",
       "      SELECT count(*) INTO uniaud_ts_encrypted FROM",
       "      sys.ts$ t1, sys.tabpart$ t2, sys.obj$ o, sys.user$ u",
       "      WHERE (t1.ts# = t2.ts#) AND (bitand(t1.flags, 16384)=16384) AND",
       "      (t2.bo# = o.obj#) AND (o.type# = 2) AND (o.name = 'AUD$UNIFIED') AND",
       "      (o.owner# = u.user#) AND (u.name='AUDSYS') AND (u.type# = 1);",
       "    ELSE",
       "      SELECT count(*) INTO uniaud_ts_encrypted FROM",
       "      sys.ts$ t1, sys.tab$ t2, sys.obj$ o, sys.user$ u",
       "      WHERE (t1.ts# = t2.ts#) AND (bitand(t1.flags, 16384)=16384) AND",
       "      (t2.obj# = o.obj#) AND (o.type# = 2) AND (o.name = 'AUD$UNIFIED')",
       "      AND (o.owner# = u.user#) AND (u.name = 'AUDSYS') AND (u.type# = 1);",
       "    END IF;",
       "",
       "    IF (uniaud_ts_encrypted > 0) THEN",
       "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
       "      RETURN;",
       "    END IF;",
       "  END IF;",
       "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
       "EXCEPTION",
       "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
       "END;",
       "/"
     );

    return Action.newPlSqlAction(checkCode);
   }
}
