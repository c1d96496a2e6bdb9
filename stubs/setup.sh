#!/usr/bin/env bash
# Sets up what the tests and examples need: Debian's packages, libMediaKit.so (the native
# stand-in in mediakit/) and the local servers. Safe to run twice; fails loudly.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

packages="gcc librtmp-dev libx264-dev libyuv-dev libmp3lame-dev nginx libnginx-mod-rtmp python3"
missing=""
for p in $packages; do
	dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "install ok installed" || missing="$missing $p"
done
if [ -n "$missing" ]; then
	echo "setup: installing$missing"
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi

lib="$here/mediakit/build/libMediaKit.so"
src="$here/mediakit/mediakit.c"
if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
	jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
	mkdir -p "$here/mediakit/build"
	gcc -std=gnu11 -O2 -fPIC -shared -Wall -o "$lib.new" "$src" \
		-I"$jdk/include" -I"$jdk/include/linux" \
		-lrtmp -lx264 -lyuv -lmp3lame -lpthread
	mv "$lib.new" "$lib"
	echo "setup: built $lib"
fi

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if ! answers 1935; then
	mkdir -p "$here/rtmp/run"
	nginx -p "$here/rtmp" -c "$here/rtmp/nginx.conf"
	for _ in $(seq 50); do answers 1935 && break; sleep 0.1; done
	answers 1935 || { echo "setup: nginx-rtmp does not answer on 127.0.0.1:1935" >&2; exit 1; }
	echo "setup: nginx-rtmp on 127.0.0.1:1935"
fi

if ! answers 18080; then
	mkdir -p "$here/report/run"
	setsid nohup python3 "$here/report/server.py" 18080 > "$here/report/run/server.log" 2>&1 < /dev/null &
	for _ in $(seq 50); do answers 18080 && break; sleep 0.1; done
	answers 18080 || { echo "setup: the report stand-in does not answer on 127.0.0.1:18080" >&2; exit 1; }
	echo "setup: report stand-in on 127.0.0.1:18080"
fi
