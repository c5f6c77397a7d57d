#!/bin/sh
# Stand-in for the phone's file system: makes the app's data folder and /system/bin/chmod (the
# machine's chmod), so that the app copies out and runs its ffmpeg unchanged. Run as root.
set -e
mkdir -p /data/data/com.melbera.slowmotionvideo /system/bin
[ -e /system/bin/chmod ] || ln -s "$(command -v chmod)" /system/bin/chmod
