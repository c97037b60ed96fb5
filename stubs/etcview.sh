#!/bin/sh
# Test fixture, not part of the program: runs COMMAND in a private mount namespace (unshare) whose /etc
# is the host's /etc with OUTDIR/etc laid over it, so that the program finds the stand-in host's
# inventory pointer /etc/oraInst.loc there, and anything it writes under /etc (an oratab) lands in
# OUTDIR/etc. The host's /etc is left as it is.
[ $# -ge 2 ] || { echo "usage: $0 OUTDIR COMMAND..." >&2; exit 2; }
d=$(cd "$1" && pwd); shift; mkdir -p "$d/etc" "$d/.etc-work"
exec unshare -rm sh -c 'mount -t overlay overlay -o "lowerdir=/etc,upperdir=$0/etc,workdir=$0/.etc-work" /etc && exec "$@"' "$d" "$@"
