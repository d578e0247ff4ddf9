#!/bin/bash
# Unzips each AAR that maven-dependency-plugin copied to target/aars: its classes (and any jar it holds) go into
# target/classes, so this module's jar carries them; the rest stays in target/aar/<name> for aapt.
set -e
cd "$(dirname "$0")/target"
rm -rf aar && mkdir aar
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d classes
    done
    # aapt rejects <id name="x"/> in values
    [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$d/res/values/values.xml"
done
exit 0
