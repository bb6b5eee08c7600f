"""generate-sources step: merge the app's res with every AAR's res/ through Debian's aapt (v1),
write R.java for the app and every library package, a binary resource apk, and Robolectric's
com/android/tools/test_config.properties.  argv: classpath-file  target-dir"""
import os, re, shutil, subprocess, sys, zipfile
cpfile, target = sys.argv[1], os.path.abspath(sys.argv[2])
base = os.path.dirname(target)
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
out_res = os.path.join(target, 'aar-res'); shutil.rmtree(out_res, ignore_errors=True)
gen = os.path.join(target, 'generated-sources', 'r'); shutil.rmtree(gen, ignore_errors=True); os.makedirs(gen)
res_dirs, packages = [], []
for jar in open(cpfile).read().strip().split(os.pathsep):
    aar = jar[:-4] + '.aar'
    if not (jar.endswith('.jar') and os.path.exists(aar)):
        continue
    z = zipfile.ZipFile(aar)
    pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
    names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
    if pkg not in packages:
        packages.append(pkg)
    if not names:
        continue
    d = os.path.join(out_res, os.path.basename(jar)[:-4])
    for n in names:
        z.extract(n, d)
    res_dirs.append(os.path.join(d, 'res'))
    for n in names:   # aapt v1 does not know the <id name=".."/> shorthand
        if re.match(r'res/values[^/]*/.*\.xml$', n):
            f = os.path.join(d, n); s = open(f, encoding='utf-8').read()
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
            if t != s:
                open(f, 'w', encoding='utf-8').write(t)
    if pkg == 'androidx.core':   # framework-res (API 29) has no android:lStar
        f = os.path.join(d, 'res', 'values', 'values.xml')
        lines = open(f, encoding='utf-8').read().splitlines(True)
        open(f, 'w', encoding='utf-8').writelines(l for l in lines if 'android:lStar' not in l)
apk = os.path.join(target, 'res.apk')
assets = os.path.join(target, 'assets'); os.makedirs(assets, exist_ok=True)
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
       '-M', manifest, '-S', os.path.join(base, 'src', 'main', 'res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['-I', FRAMEWORK, '-J', gen, '--extra-packages', ':'.join(packages), '-F', apk]
open(os.path.join(target, 'aapt-command.txt'), 'w').write(' '.join(cmd) + '\n')
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode:
    sys.exit('aapt failed:\n' + r.stdout + r.stderr)
cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
            f'android_merged_assets={assets}\nandroid_custom_package=com.solrafen.messenger\n')
print(f'aapt: {len(res_dirs)} AAR res dirs, R.java for app + {len(packages)} library packages')
