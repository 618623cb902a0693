#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AAR dependencies into the class path,
# merges assets and runs Debian's aapt to make R and the resources apk that Robolectric reads.
# Arguments: <project dir> <build dir> <runtime class path>
set -euo pipefail
B=$1; T=$2; CP=${3:-}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
log() { echo "[android-prepare] $*"; }

extract() { # zip dest [exclude]
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  else (mkdir -p "$2" && cd "$2" && jar xf "$1" && rm -f META-INF/MANIFEST.MF); fi
}

unpack() { # aar dir, unpack dir, classes dir
  local src=$1 dst=$2 classes=$3
  [ -d "$src" ] || return 0
  mkdir -p "$dst" "$classes"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    local name; name=$(basename "$aar" .aar)
    local dir="$dst/$name"
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; extract "$aar" "$dir"; touch "$dir/.done"
    fi
    [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" "$classes"
    if [ -d "$dir/libs" ]; then for j in "$dir"/libs/*.jar; do [ -e "$j" ] && extract "$j" "$classes"; done; fi
  done
}

unpack "$T/aar" "$T/aars" "$T/classes"
unpack "$T/test-aar" "$T/test-aars" "$T/test-classes"

# Assets as an APK build packs them: AAR assets, assets inside class-path jars, then the app's own.
rm -rf "$T/merged-assets"; mkdir -p "$T/merged-assets"
for d in "$T"/aars/*/assets; do [ -d "$d" ] && cp -r "$d/." "$T/merged-assets/"; done
IFS=: read -r -a entries <<< "$CP"
for j in "${entries[@]}"; do
  case "$j" in *.jar) ;; *) continue ;; esac
  [ -f "$j" ] || continue
  if unzip -Z1 "$j" 2>/dev/null | grep '^assets/.' >/dev/null; then
    tmp=$(mktemp -d); (cd "$tmp" && unzip -qo "$j" 'assets/*' >/dev/null 2>&1 || true)
    [ -d "$tmp/assets" ] && cp -r "$tmp/assets/." "$T/merged-assets/"; rm -rf "$tmp"
  fi
done
[ -d "$B/src/main/assets" ] && cp -r "$B/src/main/assets/." "$T/merged-assets/"

# aapt: the app's resources first, then every library's, R for each library package.
res=(-S "$B/src/main/res"); pkgs=()
for dir in "$T"/aars/*/; do
  [ -d "$dir/res" ] && res+=(-S "${dir}res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml"
     -I "$FRAMEWORK" "${res[@]}" -A "$T/merged-assets" --extra-packages "$extra"
     -J "$T/generated-sources/r" -F "$T/resources.ap_")
log "${cmd[*]}"
"${cmd[@]}"
