#!/bin/sh
# Test fixture, not part of the program: lays out a runnable stand-in host under OUTDIR (absolute
# paths): OUTDIR/home = copy of stubs/home (fake database home) with install/orabasetab,
# OUTDIR/base = its ORACLE_BASE with diag/trace, OUTDIR/logs and OUTDIR/analyze.cfg, a two-job
# analyze config (DB1: clean database, DB2: one broken check). OUTDIR/target = the newer home to
# upgrade into (stubs/newhome, the tools of OUTDIR/home and the same stub/ dir, so one state per SID)
# with OUTDIR/deploy.cfg, a one-job config (DB1) for deploy/upgrade/postfixups, and OUTDIR/etc/oraInst.loc
# naming OUTDIR/inventory, where the target home is registered (for stubs/etcview.sh). Prints the
# analyze config path.
set -e
[ $# -eq 1 ] || { echo "usage: $0 OUTDIR" >&2; exit 2; }
src=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"; out=$(cd "$1" && pwd)
rm -rf "$out/home"; cp -R "$src/home" "$out/home"
mkdir -p "$out/home/install" "$out/base/diag/trace" "$out/logs"
echo "$out/home:$out/base:OraDB12Home1:N:" > "$out/home/install/orabasetab"
rm -rf "$out/target"; cp -R "$src/newhome" "$out/target"; t=$out/target
mkdir -p "$t/install" "$t/rdbms/admin" "$t/dbs" "$out/deploy"; ln -s "$out/home/stub" "$t/stub"
for f in sqlplus orabase orabasehome orabaseconfig; do ln -s "$out/home/bin/$f" "$t/bin/$f"; done
for f in catctl.pl catctl.pm catupgrd.sql sqlsessstart.sql sqlsessend.sql utltz_upg_check.sql utltz_upg_apply.sql
do : > "$t/rdbms/admin/$f"; done
echo "$t:$out/base:OraDB19Home1:N:" > "$t/install/orabasetab"
mkdir -p "$out/etc" "$out/inventory/ContentsXML"; echo "inventory_loc=$out/inventory" > "$out/etc/oraInst.loc"
echo "<HOME NAME=\"OraDB19Home1\" LOC=\"$t\" TYPE=\"O\" IDX=\"2\"/>" > "$out/inventory/ContentsXML/inventory.xml"
cat > "$out/analyze.cfg" <<CFG
global.autoupg_log_dir=$out/logs
upg1.sid=DB1
upg1.source_home=$out/home
upg1.target_version=19
upg1.restoration=no
upg2.sid=DB2
upg2.source_home=$out/home
upg2.target_version=19
upg2.restoration=no
CFG
cat > "$out/deploy.cfg" <<CFG
global.autoupg_log_dir=$out/deploy
upg1.sid=DB1
upg1.source_home=$out/home
upg1.target_home=$t
CFG
echo "$out/analyze.cfg"
