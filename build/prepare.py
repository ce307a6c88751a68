#!/usr/bin/env python3
"""Run by Maven (generate-sources): unpacks the AARs, makes the R classes and target/resources.ap_ with Debian's
aapt, and the class path and plugin arguments of kotlinc (target/kotlinc.args)."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Old support classes of the two served libraries that are relocated (jetified) to AndroidX.
JETIFY = [
    "android/support/v7/widget/RecyclerView=androidx/recyclerview/widget/RecyclerView",
    "android/support/v7/widget/LinearLayoutManager=androidx/recyclerview/widget/LinearLayoutManager",
    "android/support/v4/view/ViewCompat=androidx/core/view/ViewCompat",
    "android/support/v4/view/GravityCompat=androidx/core/view/GravityCompat",
    "android/support/v4/widget/ViewDragHelper=androidx/customview/widget/ViewDragHelper",
    "android/support/v4/widget/CursorAdapter=androidx/cursoradapter/widget/CursorAdapter",
    "android/support/v4/widget/SimpleCursorAdapter=androidx/cursoradapter/widget/SimpleCursorAdapter",
    "android/support/annotation/=androidx/annotation/",
]


def run(*cmd):
    subprocess.run(cmd, check=True)


def remap(src, dst, pairs):
    asm = glob.glob(f"{T}/tools/asm-*.jar")
    run("java", "-cp", os.pathsep.join(asm), "build/Remap.java", src, dst, *pairs)


def unpack_aars():
    """Each AAR to target/aar-x/<name>; returns the folders."""
    dirs = []
    aars = sorted(glob.glob(f"{T}/aar/*.aar")) + sorted(glob.glob(f"{T}/tools/*.aar"))
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        d = f"{T}/aar-x/{name}"
        dirs.append(d)
        if os.path.exists(d + "/.done"):
            continue
        shutil.rmtree(d, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        if aar.startswith(f"{T}/tools/") and os.path.exists(d + "/classes.jar"):
            remap(d + "/classes.jar", d + "/classes-jetified.jar", JETIFY)
            os.replace(d + "/classes-jetified.jar", d + "/classes.jar")
        if os.path.isdir(d + "/res"):
            fix_res(d + "/res")
        open(d + "/.done", "w").close()
    return dirs


def fix_res(res):
    """Rewrites the aapt2-only syntax of the libraries' res/ that aapt v1 rejects."""
    referenced = set()
    for path in glob.glob(res + "/*/*.xml"):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
        new = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", new)
        new = re.sub(r'(<item type="id" name="[^"]*")\s*>\s*</id>', r"\1/>", new)
        if "/values" in path:
            new = fix_styleables(new)
        if "<aapt:attr" in new:
            new = extract_inline(path, new)
        referenced.update(re.findall(r'"@id/([A-Za-z0-9_.]+)"', new))
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)
    if referenced:
        os.makedirs(res + "/values", exist_ok=True)
        with open(res + "/values/zz_forward_ids.xml", "w") as f:
            f.write("<resources>\n" + "".join(f'<item type="id" name="{i}"/>\n' for i in sorted(referenced)) + "</resources>\n")


def fix_styleables(text):
    def one(m):
        body, seen, out = re.sub(r"<!--.*?-->", "", m.group(2), flags=re.S), set(), []
        for attr in re.finditer(r"<attr\b[^>]*?(/>|>.*?</attr>)", body, re.S):
            a = attr.group(0)
            name = re.search(r'name="([^"]+)"', a).group(1)
            if name in seen:
                continue
            seen.add(name)
            if name.startswith("android:"):
                a = f'<attr name="{name}"/>'
            out.append(a)
        return m.group(1) + "\n".join(out) + m.group(3)
    return re.sub(r"(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)", one, text, flags=re.S)


def extract_inline(path, text):
    """Moves each inline <aapt:attr name="x"> resource to a file of its own and refers to it."""
    folder = os.path.dirname(path)
    base = os.path.basename(path)[:-4]
    count = [0]

    def one(m):
        count[0] += 1
        name = f"{base}_inline_{count[0]}"
        inner = m.group(2).strip()
        if "xmlns:android" not in inner:
            inner = re.sub(r"^<([\w-]+)", r'<\1 xmlns:android="http://schemas.android.com/apk/res/android"', inner)
        kind = "animator" if inner.startswith(("<objectAnimator", "<set", "<animator")) else "drawable"
        target = os.path.join(os.path.dirname(folder), kind)
        os.makedirs(target, exist_ok=True)
        with open(os.path.join(target, name + ".xml"), "w", encoding="utf-8") as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n' + inner + "\n")
        return f' {m.group(1)}="@{kind}/{name}">'
    while "<aapt:attr" in text:
        new = re.sub(r'>\s*<aapt:attr name="([^"]+)">(.*?)</aapt:attr>', one, text, count=1, flags=re.S)
        if new == text:
            break
        text = new
    return text


def manifest_package(d):
    with open(d + "/AndroidManifest.xml", encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def unpack_classes(dirs, dest):
    os.makedirs(dest, exist_ok=True)
    for d in dirs:
        for jar in [d + "/classes.jar"] + glob.glob(d + "/libs/*.jar"):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(dest, [n for n in z.namelist()
                                       if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])


def aapt(dirs):
    packages = ["by.pribevia.my", "br.com.sapereaude.maskedEditText"]
    res = []
    for d in dirs:
        if os.path.isdir(d + "/res"):
            res += ["-S", d + "/res"]
        if os.path.exists(d + "/R.txt") and os.path.getsize(d + "/R.txt") > 0:
            p = manifest_package(d)
            if p != "androidx.cardview" and p not in packages:
                packages.append(p)
    gen = f"{T}/generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    main_res = ["-S", "src/main/res"] if os.path.isdir("src/main/res") else []
    stub_res = ["-S", "stubs/res"] if os.path.isdir("stubs/res") else []
    assets = ["-A", "src/main/assets"] if os.path.isdir("src/main/assets") else []
    # the libraries' assets as well (libphonenumber reads its metadata from them)
    assets += [a for d in dirs if os.path.isdir(d + "/assets") for a in ("-A", d + "/assets")]
    run("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, *main_res, *stub_res, *res, *assets,
        "--extra-packages", ":".join(packages), "-J", gen, "-F", f"{T}/resources.ap_")
    for path in glob.glob(gen + "/**/R.java", recursive=True):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        text = re.sub(r"/\*\*.*?\*/\s*", "", text, flags=re.S)
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)


def kotlinc_args():
    tools = f"{T}/tools"
    all_jar = glob.glob(f"{tools}/android-all-*.jar")[0]
    stripped = f"{tools}/android-all-kotlinc.jar"
    if not os.path.exists(stripped):
        with zipfile.ZipFile(all_jar) as src, zipfile.ZipFile(stripped, "w") as dst:
            for item in src.infolist():
                if not item.filename.endswith(".kotlin_module"):
                    dst.writestr(item, src.read(item.filename))
    plugin = f"{tools}/kotlin-android-extensions-remapped.jar"
    if not os.path.exists(plugin):
        remap(glob.glob(f"{tools}/kotlin-android-extensions-1*.jar")[0], plugin,
              ["org/jetbrains/kotlin/com/intellij/=com/intellij/"])
    with open(f"{T}/classpath.txt") as f:
        cp = [p for p in f.read().strip().split(os.pathsep) if p.endswith(".jar") and "android-all" not in p]
    cp += [stripped, f"{T}/aar-classes"]
    base = os.getcwd()
    with open(f"{T}/kotlinc.args", "w") as f:
        f.write(f'-classpath "{os.pathsep.join(cp)}"\n')
        f.write(f'-Xplugin="{plugin}"\n')
        # android.jar as Android Studio gives it has no nullability annotations; android-all keeps them.
        f.write("-Xnullability-annotations=@android.annotation:ignore\n-nowarn\n")
        f.write("-P plugin:org.jetbrains.kotlin.android:package=by.pribevia.mybeltelecom\n")
        f.write(f'-P "plugin:org.jetbrains.kotlin.android:variant=main;{base}/src/main/res"\n')


def main():
    dirs = unpack_aars()
    if not os.path.exists(f"{T}/aar-classes/.done"):
        unpack_classes(dirs, f"{T}/aar-classes")
        open(f"{T}/aar-classes/.done", "w").close()
    # javac and the tests find the libraries' classes beside the app's own
    shutil.copytree(f"{T}/aar-classes", f"{T}/classes", dirs_exist_ok=True)
    test_dirs = []
    app_aars = set(os.listdir(f"{T}/aar"))
    for aar in glob.glob(f"{T}/aar-test/*.aar"):
        if os.path.basename(aar) in app_aars:
            continue
        d = f"{T}/aar-x/test-" + os.path.basename(aar)[:-4]
        if not os.path.isdir(d):
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
        test_dirs.append(d)
    unpack_classes(test_dirs, f"{T}/test-classes")
    aapt(dirs)
    kotlinc_args()


if __name__ == "__main__":
    sys.exit(main())
