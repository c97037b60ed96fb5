# Stand-in for the database behind the fake home (test double, not a SQL engine). bin/sqlplus runs
#   awk -v home=H -v sid=S -v st=STUBDIR -v trace=0|1 -f sqlplus.awk DATAFILE... phase=sql -
# Data files hold "regex<TAB(s)>answer" lines ('#' lines are comments); the first regex matching the
# statement (lower-cased, blanks collapsed, no final ';') wins. An answer is rows joined by \n, '-' is
# no rows; $ORACLE_SID, $ORACLE_HOME, $ORACLE_BASE, $STATUS, $OPEN_MODE and $PHASE (the upgrade phase
# reached, STUBDIR/phase.<SID>) are expanded. A statement no rule matches gets no rows. The instance
# state "STATUS|OPEN_MODE|HOME" (HOME started it) is in STUBDIR/state.<SID>, facts about the database (marks such as
# upgraded or grp) one a line in STUBDIR/marks.<SID>. A rule "?MARK regex" ("?!MARK regex") applies only
# while MARK is set (not set); the answer "+MARK" ("-MARK") sets (clears) MARK and prints nothing.
BEGIN {
    state = "OPEN|READ WRITE"; sf = st "/state." sid; tf = st "/trace." sid ".log"
    if ((getline l < sf) > 0) state = l
    if (split(state, m, "|") > 2) state = m[3] == home ? m[1] "|" m[2] : "CLOSED|"   # idle seen from another home
    close(sf); mf = st "/marks." sid; pf = st "/phase." sid; reached = 0
    while ((getline l < mf) > 0) mk[l] = 1
    close(mf); if ((getline l < pf) > 0) reached = l
    close(pf)
    while ((getline l < (home "/install/orabasetab")) > 0) if (l !~ /^#/) { split(l, f, ":"); base = f[2]; break }
    con = "CDB$ROOT"; cf = st "/pdbs." sid; if ((getline pdbs < cf) > 0) havecf = 1
    close(cf)
}
phase != "sql" {
    if ($0 ~ /^#/ || (i = index($0, "\t")) == 0) next
    a = substr($0, i + 1); sub(/^\t+/, "", a)
    fn = FILENAME; sub(/.*\//, "", fn); r = substr($0, 1, i - 1)
    if (r == "containers:") { if (!havecf && !cdb++) pdbs = a; next }
    n++; ans[n] = a; at[n] = fn ":" FNR; rc[n] = ""
    if (match(r, /^\?!?[a-z_]+ /)) { cnd[n] = substr(r, 2, RLENGTH - 2); r = substr(r, RLENGTH + 1) }
    if (r ~ /^@/) { rc[n] = substr(r, 2, index(r, " ") - 2); r = substr(r, index(r, " ") + 1) }
    re[n] = r; next
}
{ feed($0) }
function feed(t,    lt, w) {
    sub(/\r$/, "", t); gsub(/^[ \t]+|[ \t]+$/, "", t); t = defs(t)
    if (blk) { if (t == "/") { run(buf); blk = 0 } else buf = buf " " t; return }
    if (sq) { if (t == "/") { run(buf); sq = 0; return } buf = buf " " t; if (t ~ /;$/) { run(buf); sq = 0 }; return }
    lt = tolower(t); w = lt; sub(/[ \t;].*/, "", w)
    if (t == "" || t == "/" || lt ~ /^(--|rem |remark )/) return
    if (w == "prompt") { sub(/^[^ \t]*[ \t]?/, "", t); print t; fflush(); return }
    if (w == "exit" || w == "quit") exit
    if (w ~ /^def(ine)?$/ && match(t, /[ \t][A-Za-z_][A-Za-z0-9_$#]* *= */)) { w = substr(t, RSTART + 1, RLENGTH - 1)
        sub(/ *=.*/, "", w); t = substr(t, RSTART + RLENGTH); gsub(/^"|"$/, "", t); dv[tolower(w)] = t; return }
    if (w ~ /^(conn|connect|disc|disconnect|set|whenever|spool|def|define|undef|undefine|col|column|timing|ttitle|btitle|break|compute|clear|var|variable|pause|accept)$/) return
    if (w ~ /^@/ || w == "start") { script(t); return }
    if (w ~ /^(startup|shutdown|show|desc|describe|exec|execute|host|print)$/) { run(t); return }
    if (lt ~ /^(declare|begin)([ \t]|$)/ || lt ~ /^create (or replace )?((non)?editionable )?(procedure|function|package|trigger|type|library) /) { blk = 1; buf = t; return }
    buf = t; if (t ~ /;$/) run(buf); else sq = 1
}
# A script (@file, @@file, start file) is read and fed line by line; a missing one does nothing. Values
# set with "define name = value" replace &name and &&name in the lines that follow.
function script(t,    f, l, d) {
    f = t; sub(/^(@@?|[Ss][Tt][Aa][Rr][Tt][ \t]+)[ \t]*/, "", f); sub(/[ \t].*/, "", f); d = sdir
    if (f !~ /^\// && t ~ /^@@/ && sdir != "") f = sdir "/" f
    if (f !~ /\.[A-Za-z]+$/) f = f ".sql"
    tr((getline l < f) > 0 ? "script" : "noscript", f); close(f); sdir = f; sub(/\/[^\/]*$/, "", sdir)
    while ((getline l < f) > 0) feed(l)
    close(f); sdir = d
}
function defs(t,    o, v, k) {
    while (match(t, /&&?[A-Za-z_][A-Za-z0-9_$#]*\.?/)) {
        v = substr(t, RSTART, RLENGTH); k = tolower(v); gsub(/^&+|\.$/, "", k)
        o = o substr(t, 1, RSTART - 1) ((k in dv) ? dv[k] : v); t = substr(t, RSTART + RLENGTH)
    }
    return o t
}
function run(s,    st0, m, i, a, k, o) {
    gsub(/[ \t]+/, " ", s); sub(/^ /, "", s); sub(/ ?;? ?$/, "", s); o = s; s = tolower(s)
    split(state, m, "|"); st0 = state
    if (s ~ /^startup/) {
        k = s; gsub(/'[^']*'/, "", k)
        state = k ~ /nomount/ ? "STARTED|" : k ~ /mount/ ? "MOUNTED|MOUNTED" : k ~ /upgrade/ ? "OPEN MIGRATE|READ WRITE" : k ~ /read only/ ? "OPEN|READ ONLY" : "OPEN|READ WRITE"
    } else if (s ~ /^shutdown/) state = con == "CDB$ROOT" ? "CLOSED|" : "MOUNTED|MOUNTED"
    else if (m[1] == "CLOSED" && s !~ /^create s?pfile/) { tr("closed", s); print "ORA-01034: ORACLE not available"; return }
    else if (s ~ /^alter database (mount|close)/) state = "MOUNTED|MOUNTED"
    else if (s ~ /^alter database dismount/) state = "STARTED|"
    else if (s ~ /^alter database open/) state = s ~ /upgrade/ ? "OPEN MIGRATE|READ WRITE" : s ~ /read only/ ? "OPEN|READ ONLY" : "OPEN|READ WRITE"
    else if (m[1] !~ /^OPEN/ && s !~ /v\$/ && s ~ /^(select|declare|begin|with)/) { tr("notopen", s); print "ORA-01219: database or pluggable database not open: queries allowed on fixed tables or views only"; return }
    if (state != st0) { print state "|" home > sf; close(sf); tr("state " state, s); return }
    if (containers(s, o)) return
    for (i = 1; i <= n; i++) if (s ~ re[i] && (cnd[i] == "" || (cnd[i] ~ /^!/ ? !(substr(cnd[i], 2) in mk) : (cnd[i] in mk))) && (rc[i] == "" || con ~ ("^(" rc[i] ")$"))) {
        tr(at[i], s); if (ans[i] == "-") return
        if (ans[i] ~ /^[-+][a-z_]+$/) { k = substr(ans[i], 2); if (ans[i] ~ /^\+/) mk[k] = 1; else delete mk[k]
            printf "" > mf; for (k in mk) print k > mf; close(mf); return }
        a = ans[i]; if (a ~ /^\*/ && (a = perpdb(substr(a, 2))) == "") return
        gsub(/\\n/, "\n", a); a = rep(rep(rep(a, "$CON_NAME", con), "$CON_ID", conid(con)), "$PDB_COUNT", split(pdbs, m, " ")); split(state, m, "|")
        a = rep(rep(rep(rep(rep(rep(a, "$ORACLE_SID", sid), "$ORACLE_HOME", home), "$ORACLE_BASE", base), "$STATUS", m[1]), "$OPEN_MODE", m[2]), "$PHASE", reached)
        print a; return
    }
    tr("generic", s)
}
# Containers of a CDB (its data file has a "containers:<TAB>PDB$SEED PDB1 ..." line; the current list is kept in
# STUBDIR/pdbs.<SID>, the state of each PDB in STUBDIR/state.<SID>.<PDB>): "alter session set container=X"
# switches, startup/shutdown there and "alter pluggable database X open|close" change the state of X ("unplug
# into 'F'" writes F); rules "@X regex<TAB>answer" apply only in the containers X (a regex) matches, an answer
# "*row" gives the row once per container but CDB$ROOT with $PDB, $PDB_ID, $PDB_MODE set, $CON_NAME/$CON_ID
# name the current one, $PDB_COUNT counts them; create/drop pluggable database change the list.
function containers(s, o,    k, v, p, i, n) {
    if (s ~ /^select count\(\*\) from v\$pdbs where name ?= ?'[^']*'$/) {
        k = s; sub(/^[^']*'/, "", k); sub(/'$/, "", k); tr("container " k, s); print conid(toupper(k)) ? 1 : 0; return 1 }
    if (s !~ /^(alter session set container ?=|(create|drop|alter) pluggable database )/) return 0
    k = s; sub(/^alter session set container ?= ?|^(create|drop|alter) pluggable database /, "", k); sub(/ .*/, "", k)
    gsub(/"/, "", k); k = toupper(k); if (s ~ /^alter p/ && k ~ /^(OPEN|CLOSE)$/) k = con
    if (s ~ /^alter p/ && k == "ALL") { n = split(pdbs, p, " "); for (i = 1; i <= n; i++) if (p[i] != "PDB$SEED") pdb(p[i], s, o) }
    else if (s ~ /^alter s/ && k == "CDB$ROOT") { con = k; sf = st "/state." sid; state = ist }
    else if (s ~ /^(create|alter p)/ && k == "CDB$ROOT") ;
    else if (s ~ /^(alter|drop)/ && !conid(k)) print "ORA-65011: Pluggable database " k " does not exist."
    else if (s ~ /^alter s/) { if (con == "CDB$ROOT") ist = state; con = k; sf = st "/state." sid "." k; state = pmode(k) }
    else if (s ~ /^alter p/) pdb(k, s, o)
    else if (s ~ /^create/ && conid(k)) print "ORA-65012: Pluggable database " k " already exists."
    else {
        pdbs = s ~ /^create/ ? pdbs " " k : substr(" " pdbs " ", 1, index(" " pdbs " ", " " k " ")) substr(" " pdbs " ", index(" " pdbs " ", " " k " ") + length(k) + 2)
        gsub(/^ +| +$/, "", pdbs); print pdbs > cf; close(cf); v = st "/state." sid "." k; print "MOUNTED|MOUNTED" > v; close(v)
    }
    tr("container " k, s); return 1
}
function pdb(k, s, o,    v, f) {
    if (s ~ / unplug into '/ && match(o, /'[^']*'/)) { f = substr(o, RSTART + 1, RLENGTH - 2); print "<PDB><pdbname>" k "</pdbname></PDB>" > f; close(f) }
    v = s ~ / close/ ? "MOUNTED|MOUNTED" : s ~ / open upgrade/ ? "OPEN MIGRATE|READ WRITE" : s ~ / open read only/ ? "OPEN|READ ONLY" : s ~ / open/ ? "OPEN|READ WRITE" : ""
    if (v == "") return
    f = st "/state." sid "." k; print v > f; close(f); if (k == con) state = v
}
function pmode(k,    f, l) {
    f = st "/state." sid "." k; l = k == "PDB$SEED" ? "OPEN|READ ONLY" : "OPEN|READ WRITE"; getline l < f; close(f); return l
}
function conid(c,    p, i, k) {
    if (c == "CDB$ROOT") return 1
    k = split(pdbs, p, " "); for (i = 1; i <= k; i++) if (p[i] == c) return i + 1
    return 0
}
function perpdb(r,    p, i, k, o, m) {
    k = split(pdbs, p, " ")
    for (i = 1; i <= k; i++) { split(pmode(p[i]), m, "|"); o = o (i > 1 ? "\\n" : "") rep(rep(rep(r, "$PDB_ID", i + 1), "$PDB_MODE", m[2]), "$PDB", p[i]) }
    return o
}
function rep(a, x, y,    i, o) {
    while (i = index(a, x)) { o = o substr(a, 1, i - 1) y; a = substr(a, i + length(x)) }
    return o a
}
function tr(tag, s) { if (trace == 1) { print tag "\t" s >> tf; close(tf) } }
