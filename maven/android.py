#!/usr/bin/env python3
"""Android steps a plain Maven build lacks.

unpack AARS CLASSES RES: unzips each AAR's classes (and libs/*.jar) into CLASSES and keeps its res/,
    R.txt and manifest under RES/<name>/, with the rewrites aapt v1 needs.
aapt MANIFEST APPRES LIBRES GEN OUT FRAMEWORK: one aapt run over the app's and every library's res/,
    R.java for the app in GEN, an R class per library package (names from its R.txt, values from
    this run), and OUT/resources.ap_ for Robolectric.
"""
import io, os, re, shutil, subprocess, sys, zipfile


def unpack(aars, classes, res):
    os.makedirs(classes, exist_ok=True)
    for name in sorted(os.listdir(aars)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            jars = [n for n in aar.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]
            for j in jars:
                with zipfile.ZipFile(io.BytesIO(aar.read(j))) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                            jar.extract(entry, classes)
            out = os.path.join(res, name[:-4])
            shutil.rmtree(out, ignore_errors=True)
            for entry in aar.namelist():
                if entry.startswith("res/") or entry in ("R.txt", "AndroidManifest.xml"):
                    aar.extract(entry, out)
            if os.path.isdir(os.path.join(out, "res")):
                rewrite(os.path.join(out, "res"))


def rewrite(resdir):
    for folder, _, files in os.walk(resdir):
        values = os.path.basename(folder).startswith("values")
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding="utf-8").read()
            if values:
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
            else:
                new = text.replace('"@id/', '"@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def aapt(manifest, appres, libres, gen, out, framework):
    libs = sorted(d for d in os.listdir(libres) if os.path.isdir(os.path.join(libres, d, "res")))
    os.makedirs(gen, exist_ok=True)
    os.makedirs(out, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", appres]
    for lib in libs:
        cmd += ["-S", os.path.join(libres, lib, "res")]
    cmd += ["-I", framework, "-J", gen, "--output-text-symbols", out, "-F", os.path.join(out, "resources.ap_")]
    subprocess.run(cmd, check=True)
    symbols = {}
    for line in open(os.path.join(out, "R.txt")):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        symbols[(rtype, name)] = (kind, value)
    packages = {}
    for lib in sorted(os.listdir(libres)):
        rtxt = os.path.join(libres, lib, "R.txt")
        if not os.path.isfile(rtxt):
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(libres, lib, "AndroidManifest.xml")).read()).group(1)
        types = packages.setdefault(package, {})
        for line in open(rtxt):
            parts = line.split(" ", 3)
            if len(parts) > 2 and (parts[1], parts[2].strip()) in symbols:
                types.setdefault(parts[1], set()).add(parts[2].strip())
    for package, types in packages.items():
        if types:
            write_r(gen, package, types, symbols)


def write_r(gen, package, types, symbols):
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as r:
        r.write("package %s;\n\npublic final class R {\n" % package)
        for rtype in sorted(types):
            r.write("    public static final class %s {\n" % rtype)
            for name in sorted(types[rtype]):
                kind, value = symbols[(rtype, name)]
                r.write("        public static final %s %s = %s;\n" % (kind, name, value))
            r.write("    }\n")
        r.write("}\n")


if __name__ == "__main__":
    {"unpack": unpack, "aapt": aapt}[sys.argv[1]](*sys.argv[2:])
