#!/bin/bash
# Run by Maven (generate-sources) after it copied the AARs to target/aars: puts the AARs' classes on the
# class path (target/classes; androidx.test's monitor in target/test-classes), links the app's and the
# AARs' resources with aapt into target/resources.apk and R.java, and writes Robolectric's test_config.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for a in $T/aars/*.aar; do
	n=$(basename "$a" .aar) d=$T/aar/$(basename "$a" .aar)
	unzip -qo "$a" -d "$d"
	dest=$T/classes
	[[ $n == monitor-* ]] && dest=$T/test-classes
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -qo "$j" -d $dest
	done
	if [ -d "$d/res" ]; then
		# aapt (1) reads no <id name="x"/> shorthand
		find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
		res+=(-S "$d/res")
	fi
	if [ -s "$d/R.txt" ]; then
		pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
	--auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-I /usr/share/android-framework-res/framework-res.apk -F $T/resources.apk
P=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_resources=$P/src/main/res
android_merged_assets=$P/src/main/assets
android_resource_apk=$P/$T/resources.apk
android_custom_package=com.misatix.android.get2clouds
PROPS
