#!/bin/bash
# Build helper run by maven-antrun-plugin (see pom.xml). Debian's aapt v1 + framework-res.apk (API 29).
#   android-prep.sh main <basedir> <target> <framework-res.apk> [debug]
#       target/aars/main/*.aar  -> unpacked to target/aars/main/<name>/ ; classes.jar + libs/*.jar into target/classes
#       aapt: app R.java -> target/generated-sources/aapt; R.java of each AAR package (its R.txt symbols,
#             the app's ids) -> target/generated-sources/aapt-libs (compiled by antrun <javac> in pom.xml)
#             resources apk for Robolectric -> target/resources.ap_
#   android-prep.sh test <basedir> <target>
#       target/aars/test/*.aar  -> classes into target/test-classes
set -euo pipefail
mode=$1; base=$2; target=$3; fw=${4:-}; debug=${5:-true}

x() {  # extract zip $1 into dir $2 (unzip if installed, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2" || [ $? -le 1 ]
  else (cd "$2" && jar xf "$1"); fi
}

sanitize_res() {  # rewrite what aapt v1 cannot read (AARs are built with aapt2 against newer platforms)
  local res=$1 f a unknown
  set +o pipefail   # grep finding nothing is fine here
  # 1. <id name="x"/> (aapt2 shorthand) -> <item name="x" type="id"/>
  grep -rlE '<id name=' "$res" --include='*.xml' | while IFS= read -r f; do
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$f"
  done
  # 2. android: attributes that the API 29 framework-res.apk does not define (e.g. android:lStar, API 31)
  unknown=$( { grep -rhoE '<(attr|item) name="android:[A-Za-z0-9_]+"' "$res" | sed -E 's/.*android://; s/"$//'
               grep -rhoE '[[:space:]]android:[A-Za-z0-9_]+="' "$res" | sed -E 's/.*android://; s/="$//'; } \
             | sort -u | comm -23 - "$fwattrs")
  for a in $unknown; do
    echo "aapt v1 workaround: dropping android:$a from $res" >&2
    grep -rl "android:$a\b" "$res" | while IFS= read -r f; do
      sed -i -E "/<attr name=\"android:$a\"[^>]*\/>/d; /<item name=\"android:$a\">.*<\/item>/d; s# android:$a=\"[^\"]*\"##g" "$f"
    done
  done
  set -o pipefail
}

unpack() {  # $1 = aars dir, $2 = classes output dir
  local a d
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=${a%.aar}
    if [ ! -f "$d/.done" ] || [ "$a" -nt "$d/.done" ]; then
      rm -rf "$d"; x "$a" "$d"
      [ -f "$d/classes.jar" ] && x "$d/classes.jar" "$2"
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && x "$j" "$2"; done
      [ -d "$d/res" ] && [ -n "${fwattrs:-}" ] && sanitize_res "$d/res"
      touch "$d/.done"
    fi
  done
}

if [ "$mode" = test ]; then
  unpack "$target/aars/test" "$target/test-classes"
  exit 0
fi

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }
fwattrs=$target/framework-attrs.txt   # attribute names framework-res.apk knows
[ -s "$fwattrs" ] || aapt dump resources "$fw" | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
  | sed 's#.*attr/##' | sort -u > "$fwattrs"
unpack "$target/aars/main" "$target/classes"

gen=$target/generated-sources/aapt          # app R.java (a source root: the app's code uses it)
libgen=$target/generated-sources/aapt-libs  # R.java of each AAR package (compiled by javac in pom.xml)
rm -rf "$gen" "$libgen"; mkdir -p "$gen" "$libgen"
res_args=()
for d in "$target"/aars/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
app_res=(); [ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
app_assets=(); [ -d "$base/src/main/assets" ] && app_assets=(-A "$base/src/main/assets")
# first -S wins: app resources override the libraries'
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" \
  "${app_assets[@]}" -I "$fw" -J "$gen" --output-text-symbols "$target" -F "$target/resources.ap_"

# BuildConfig, as Gradle would write it (only DEBUG is read)
printf 'package app.deft;\n\npublic final class BuildConfig {\n  public static final boolean DEBUG = %s;\n}\n' \
  "$debug" > "$gen/app/deft/BuildConfig.java"

# Library R classes: the symbols of each AAR's R.txt with the ids aapt gave the app (as AGP does),
# so every library R holds its own symbols only (aapt's --extra-packages would copy all ~10k into each).
declare -A rtxt
for d in "$target"/aars/main/*/; do
  d=${d%/}
  [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  rtxt[$pkg]="${rtxt[$pkg]:-} $d/R.txt"
done
for pkg in "${!rtxt[@]}"; do
  out=$libgen/${pkg//.//}/R.java; mkdir -p "$(dirname "$out")"
  cat ${rtxt[$pkg]} | sort -u | awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    { k = $2 " " $3; if (!(k in val)) { missing++; next }
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}"
          if (missing) printf "%s: %d symbols not in the app R.txt (dropped resources)\n", pkg, missing > "/dev/stderr" }
  ' "$target/R.txt" - > "$out"
done
echo "aapt: app R + ${#rtxt[@]} library R classes, resources apk $(stat -c %s "$target/resources.ap_") bytes"
