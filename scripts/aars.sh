#!/bin/bash
# Maven puts no AAR on a class path: this unpacks the AARs that it copied to target/aar (classes into
# target/classes, androidx.test's into target/test-classes) and makes R and the resource apk with aapt.
set -e
cd "$(dirname "$0")/../target"
mkdir -p aar-unpacked classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
	dir=aar-unpacked/$(basename "$aar" .aar)
	rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
	out=classes
	case $aar in aar/androidx.test*) out=test-classes ;; esac
	[ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $out || [ $? = 11 ]
	if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
	fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=org.elnolin\n' \
	"$PWD/resources.ap_" "$(cd ..; pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
