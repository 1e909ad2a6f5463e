#!/usr/bin/env python3
"""Does for the Maven build what the Android Gradle plugin would: unpacks the AARs that
maven-dependency-plugin copied to target/aar/{main,test} (classes into target/classes or
target/test-classes), runs Debian's aapt over the app's manifest and resources and every AAR's
resources into target/app.ap_ (which Robolectric loads), and compiles the R classes of the app and of
each library, with the ids aapt gave, and the app's BuildConfig into target/classes."""
import glob
import os
import re
import subprocess
import sys
import zipfile

TARGET = "target"
MANIFEST = "src/main/AndroidManifest.xml"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APK = os.path.join(TARGET, "app.ap_")
GEN = os.path.join(TARGET, "generated-r")


def inputs():
    yield MANIFEST
    yield __file__
    yield from glob.glob("src/main/res/**/*", recursive=True)
    yield from glob.glob(os.path.join(TARGET, "aar", "*", "*.aar"))


def up_to_date():
    if not os.path.exists(APK) or not os.path.exists(os.path.join(TARGET, "classes", "com/example/jad_app/R.class")):
        return False
    built = os.path.getmtime(APK)
    return all(os.path.getmtime(path) < built for path in inputs())


def unpack(kind, classes_dir):
    libraries = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", kind, "*.aar"))):
        folder = os.path.join(TARGET, "aar", kind + "-unpacked", os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as archive:
            archive.extractall(folder)
        for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as archive:
                    archive.extractall(classes_dir)
        for values in glob.glob(os.path.join(folder, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as handle:
                text = handle.read()
            # Android 10's aapt reads neither form.
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'<attr name="android:lStar"\s*/>', "", fixed)
            if fixed != text:
                with open(values, "w", encoding="utf-8") as handle:
                    handle.write(fixed)
        libraries.append(folder)
    return libraries


def symbols(path):
    table = {}
    with open(path, encoding="utf-8") as handle:
        for line in handle:
            kind, kind_type, name, value = line.rstrip("\n").split(" ", 3)
            table[(kind, kind_type, name)] = value
    return table


def r_class(package, entries):
    by_type = {}
    for (kind, kind_type, name), value in entries:
        value = "{" + value.strip("{} ") + "}" if kind == "int[]" else value
        by_type.setdefault(kind_type, []).append(f"    public static final {kind} {name} = {value};")
    body = "\n".join(
        f"  public static final class {kind_type} {{\n" + "\n".join(fields) + "\n  }"
        for kind_type, fields in sorted(by_type.items()))
    path = os.path.join(GEN, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as handle:
        handle.write(f"package {package};\n\npublic final class R {{\n{body}\n}}\n")
    return path


def main():
    if up_to_date():
        return
    classes = os.path.join(TARGET, "classes")
    libraries = unpack("main", classes) + unpack("test", os.path.join(TARGET, "test-classes"))
    os.makedirs(GEN, exist_ok=True)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "-M", MANIFEST, "-S", "src/main/res"]
    for folder in libraries:
        if os.path.isdir(os.path.join(folder, "res")):
            command += ["-S", os.path.join(folder, "res")]
    command += ["-I", FRAMEWORK, "-F", APK, "-J", GEN, "--output-text-symbols", GEN]
    subprocess.run(command, check=True)
    ids = symbols(os.path.join(GEN, "R.txt"))
    sources = [os.path.join(GEN, "R.java")]  # Debian's aapt writes it flat
    packages = {}
    for folder in libraries:
        table = os.path.join(folder, "R.txt")
        with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as handle:
            package = re.search(r'package="([^"]+)"', handle.read()).group(1)
        if os.path.exists(table) and package != "com.example.jad_app":
            # A library's own R.txt holds placeholder ids: its names take the ids aapt gave.
            packages.setdefault(package, {}).update((key, ids[key]) for key in symbols(table) if key in ids)
    sources += [r_class(package, entries.items()) for package, entries in packages.items() if entries]
    build_config = os.path.join(GEN, "BuildConfig.java")
    with open(build_config, "w", encoding="utf-8") as handle:
        handle.write("package com.example.jad_app;\n\npublic final class BuildConfig {\n"
                     "  public static final boolean DEBUG = true;\n"
                     "  public static final String APPLICATION_ID = \"com.example.jad_app\";\n"
                     "  public static final String BUILD_TYPE = \"debug\";\n"
                     "  public static final int VERSION_CODE = 1;\n"
                     "  public static final String VERSION_NAME = \"1.0\";\n}\n")
    sources.append(build_config)
    subprocess.run(["javac", "-nowarn", "--release", "17", "-d", classes] + sources, check=True)


if __name__ == "__main__":
    sys.exit(main())
