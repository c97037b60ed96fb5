#!/bin/sh
# Test fixture, not part of the program: lays out a runnable stand-in host under OUTDIR (absolute
# paths): OUTDIR/home = copy of stubs/home (fake database home) with install/orabasetab,
# OUTDIR/base = its ORACLE_BASE with diag/trace, OUTDIR/logs and OUTDIR/analyze.cfg, a two-job
# analyze config (DB1: clean database, DB2: one broken check). Prints the config path.
set -e
[ $# -eq 1 ] || { echo "usage: $0 OUTDIR" >&2; exit 2; }
src=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"; out=$(cd "$1" && pwd)
rm -rf "$out/home"; cp -R "$src/home" "$out/home"
mkdir -p "$out/home/install" "$out/base/diag/trace" "$out/logs"
echo "$out/home:$out/base:OraDB12Home1:N:" > "$out/home/install/orabasetab"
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
echo "$out/analyze.cfg"
