#!/usr/bin/env python3
"""Maven build step (generate-sources): what the Android Gradle plugin would do, done by hand.

1. Unpacks every AAR that Maven resolved (target/aars.txt): its classes.jar and libs/*.jar go into
   target/classes, which is on the compile and test class paths.
2. Links the app's resources and the libraries' with Debian's aapt (v1): R.java for the app and for
   every library package with resources (target/generated-sources/r) and the resource apk.
   Library resources are patched only where aapt v1 rejects aapt2-era values.
3. Writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "app.earn.money.online.bharat.cash"
TARGET = os.path.abspath("target")
UNPACKED = os.path.join(TARGET, "aar")
R_DIR = os.path.join(TARGET, "generated-sources", "r")
RESOURCE_APK = os.path.join(TARGET, "resources.ap_")


def unpack(aar):
    name = os.path.basename(aar)[:-len(".aar")]
    out = os.path.join(UNPACKED, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(os.path.join(TARGET, "classes"),
                                 [n for n in z.namelist() if not re.match(r"META-INF/[^/]*\.(MF|SF|RSA|DSA)$", n)])
        patch_res(os.path.join(out, "res"))
    return out


def patch_res(res):
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(f)):
            macros[name] = value
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        text = original = read(f)
        if os.path.basename(os.path.dirname(f)).startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        for _ in range(5):
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        if text != original:
            with open(f, "w") as out:
                out.write(text)


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def main():
    aars = [a for a in read(os.path.join(TARGET, "aars.txt")).strip().split(os.pathsep) if a]
    res_dirs, packages = [], []
    for aar in sorted(aars):
        out = unpack(aar)
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            package = re.search(r'package="([^"]+)"', read(os.path.join(out, "AndroidManifest.xml"))).group(1)
            if package not in packages and package != APP_PACKAGE:
                packages.append(package)
    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-A", "src/main/assets",
               "-J", R_DIR, "-F", RESOURCE_APK, "-S", "src/main/res"]
    for res in res_dirs:
        command += ["-S", res]
    command += ["--extra-packages", ":".join(packages)]
    subprocess.run(command, check=True)
    # androidx.core reads this index, which names an attribute aapt v1 can't link; it is the same
    # slot as ColorStateListItem_lStar.
    for r_java in glob.glob(os.path.join(R_DIR, "**", "R.java"), recursive=True):
        text = read(r_java)
        m = re.search(r"public static final int ColorStateListItem_lStar = (\d+);", text)
        if m and "ColorStateListItem_android_lStar" not in text:
            text = text.replace(m.group(0), m.group(0) + "\n        public static final int ColorStateListItem_android_lStar = " + m.group(1) + ";")
            with open(r_java, "w") as out:
                out.write(text)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        out.write("android_merged_assets=%s\n" % os.path.abspath("src/main/assets"))
        out.write("android_resource_apk=%s\n" % RESOURCE_APK)
        out.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
