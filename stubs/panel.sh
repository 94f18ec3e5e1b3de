#!/bin/sh
# Stand-in for the front-panel display on comport N (stubs/panel.sh N): a pseudo-terminal made
# by socat, linked at /dev/ttyS<N-1>, printing each byte that arrives, in hex, until the port is closed.
# socat polls every 0.1 ms for the port to be opened, so that a short session is not missed, and
# tells on stderr when it is ("starting data transfer loop").
socat -d -d -u PTY,link=/dev/ttyS$(($1 - 1)),raw,echo=0,wait-slave,pty-interval=0.0001 STDOUT | od -An -tx1 -v -w1
