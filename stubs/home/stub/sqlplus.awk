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
}
phase != "sql" {
    if ($0 ~ /^#/ || (i = index($0, "\t")) == 0) next
    a = substr($0, i + 1); sub(/^\t+/, "", a)
    fn = FILENAME; sub(/.*\//, "", fn); n++; re[n] = substr($0, 1, i - 1); ans[n] = a; at[n] = fn ":" FNR
    if (match(re[n], /^\?!?[a-z_]+ /)) { cnd[n] = substr(re[n], 2, RLENGTH - 2); re[n] = substr(re[n], RLENGTH + 1) }
    next
}
{ sub(/\r$/, ""); t = $0; gsub(/^[ \t]+|[ \t]+$/, "", t) }
blk { if (t == "/") { run(buf); blk = 0 } else buf = buf " " t; next }
sq  { if (t == "/") { run(buf); sq = 0; next } buf = buf " " t; if (t ~ /;$/) { run(buf); sq = 0 }; next }
t == "" || t == "/" || t ~ /^(--|rem )/ { next }
{
    lt = tolower(t); w = lt; sub(/[ \t;].*/, "", w)
    if (w == "prompt") { sub(/^[^ \t]*[ \t]?/, "", t); print t; fflush(); next }
    if (w == "exit" || w == "quit") exit
    if (w ~ /^(conn|connect|disc|disconnect|set|whenever|spool|def|define|undef|undefine|col|column|timing|ttitle|btitle|break|compute|clear|var|variable|pause|accept)$/) next
    if (w ~ /^(startup|shutdown|show|desc|describe|exec|execute|start|host|print)$/ || w ~ /^@/) { run(t); next }
    if (lt ~ /^(declare|begin)([ \t]|$)/ || lt ~ /^create (or replace )?((non)?editionable )?(procedure|function|package|trigger|type|library) /) { blk = 1; buf = t; next }
    buf = t; if (t ~ /;$/) run(buf); else sq = 1
}
function run(s,    st0, m, i, a, k) {
    s = tolower(s); gsub(/[ \t]+/, " ", s); sub(/^ /, "", s); sub(/ ?;? ?$/, "", s)
    split(state, m, "|"); st0 = state
    if (s ~ /^startup/) {
        k = s; gsub(/'[^']*'/, "", k)
        state = k ~ /nomount/ ? "STARTED|" : k ~ /mount/ ? "MOUNTED|MOUNTED" : k ~ /upgrade/ ? "OPEN MIGRATE|READ WRITE" : k ~ /read only/ ? "OPEN|READ ONLY" : "OPEN|READ WRITE"
    } else if (s ~ /^shutdown/) state = "CLOSED|"
    else if (m[1] == "CLOSED" && s !~ /^create s?pfile/) { tr("closed", s); print "ORA-01034: ORACLE not available"; return }
    else if (s ~ /^alter database (mount|close)/) state = "MOUNTED|MOUNTED"
    else if (s ~ /^alter database dismount/) state = "STARTED|"
    else if (s ~ /^alter database open/) state = s ~ /upgrade/ ? "OPEN MIGRATE|READ WRITE" : s ~ /read only/ ? "OPEN|READ ONLY" : "OPEN|READ WRITE"
    else if (m[1] !~ /^OPEN/ && s !~ /v\$/ && s ~ /^(select|declare|begin|with)/) { tr("notopen", s); print "ORA-01219: database or pluggable database not open: queries allowed on fixed tables or views only"; return }
    if (state != st0) { print state "|" home > sf; close(sf); tr("state " state, s); return }
    for (i = 1; i <= n; i++) if (s ~ re[i] && (cnd[i] == "" || (cnd[i] ~ /^!/ ? !(substr(cnd[i], 2) in mk) : (cnd[i] in mk)))) {
        tr(at[i], s); if (ans[i] == "-") return
        if (ans[i] ~ /^[-+][a-z_]+$/) { k = substr(ans[i], 2); if (ans[i] ~ /^\+/) mk[k] = 1; else delete mk[k]
            printf "" > mf; for (k in mk) print k > mf; close(mf); return }
        a = ans[i]; gsub(/\\n/, "\n", a); split(state, m, "|")
        a = rep(rep(rep(rep(rep(rep(a, "$ORACLE_SID", sid), "$ORACLE_HOME", home), "$ORACLE_BASE", base), "$STATUS", m[1]), "$OPEN_MODE", m[2]), "$PHASE", reached)
        print a; return
    }
    tr("generic", s)
}
function rep(a, x, y,    i, o) {
    while (i = index(a, x)) { o = o substr(a, 1, i - 1) y; a = substr(a, i + length(x)) }
    return o a
}
function tr(tag, s) { if (trace == 1) { print tag "\t" s >> tf; close(tf) } }
