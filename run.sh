#!/bin/bash
# Builds the MIDlet and starts it in MicroEmulator's window on the 240x320 large device, with the
# properties of target/game.jad; arguments go on to mvn (e.g. -Djad.upSell=1, README). Without a
# screen: xvfb-run -a -s "-screen 0 640x700x24" ./run.sh
cd "$(dirname "$0")" && mvn -q -DskipTests package exec:exec@run "$@"
