#!/bin/bash
# Unpacks the classes of the androidx AARs (Maven puts no AAR on a class path), links their
# resources with the app's through Debian's aapt2 at the ids the committed R.java holds, and tells
# Robolectric where the result lies. Argument: Maven's target folder.
set -euo pipefail
T="$1"
P="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
W="$T/res-build"
rm -rf "$W" "$T/generated-sources/r"
mkdir -p "$W/flat" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # AAR, folder its classes go to
    local d="$W/aar/$(basename "$1" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$1")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
}

overlays=() packages=()
for a in "$T"/aar/main/*.aar; do
    unpack "$a" "$T/classes"
    d="$W/aar/$(basename "$a" .aar)"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$W/flat/$(basename "$d").zip"
        overlays+=(-R "$W/flat/$(basename "$d").zip")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for a in "$T"/aar/test/*.aar; do
    if [ ! -f "$T/aar/main/$(basename "$a")" ]; then unpack "$a" "$T/test-classes"; fi
done

# androidx.core declares android:lStar (API 31), which Debian's API 29 framework lacks: a tiny
# "android" package gives it at its real id.
mkdir -p "$W/lstar/res/values"
echo '<manifest package="android"/>' > "$W/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > "$W/lstar/res/values/attrs.xml"
aapt package -x -M "$W/lstar/AndroidManifest.xml" -S "$W/lstar/res" -I "$FW" -F "$W/lstar.apk"

# "type/field 0x..." for each id of an R.java, the committed one or aapt2's.
R_JAVA="$P/src/main/java/com/dorrilia/safescreen/R.java"
fields() { awk '/class [a-z]+ *\{/ { for (i = 1; i < NF; i++) if ($i == "class") t = $(i + 1) }
                /static (final )?int [A-Za-z_0-9]+ *=/ { s = $0; sub(/.*int /, "", s); gsub(/[ ;]/, "", s);
                    split(s, f, "="); v = f[2]; if (v !~ /^0x/) v = sprintf("0x%08x", v); print t "/" f[1], v }' "$1" | sort; }

# Pin each resource to the id that R.java holds (a style's dots stand as underscores there).
fields "$R_JAVA" | awk '{ split($1, r, "/"); if (r[1] == "style") gsub("_", ".", r[2]);
                        print "com.dorrilia.safescreen:" r[1] "/" r[2] " = " $2 }' > "$W/stable-ids.txt"

aapt2 compile --dir "$P/src/main/res" -o "$W/flat/app.zip"
aapt2 link -o "$T/resources.apk" -I "$FW" -I "$W/lstar.apk" --manifest "$P/src/main/AndroidManifest.xml" \
    "${overlays[@]}" -R "$W/flat/app.zip" --auto-add-overlay --stable-ids "$W/stable-ids.txt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --java "$T/generated-sources/r"

# The committed R.java is the one compiled: fail when a resource came out at another id.
GEN="$T/generated-sources/r/com/dorrilia/safescreen/R.java"
join <(fields "$R_JAVA") <(fields "$GEN") \
    | awk '$2 != $3 { print "resource id differs from R.java: " $0; bad = 1 } END { exit bad }'
rm "$GEN"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.dorrilia.safescreen
PROPS
