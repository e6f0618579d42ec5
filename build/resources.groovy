// Runs in the app module (gmavenplus, phase generate-sources), after build/aars.groovy (root).
//  1. public.xml from the hand-written src/main/java/**/R.java, so aapt keeps those ids;
//  2. copies each AAR's res/ with fix-ups for the API-29 framework (drops android:lStar);
//  3. aapt package -> target/aapt/resources.ap_ + R.txt (ids of the whole table);
//  4. checks the hand-written app R against aapt's ids; writes one R.java per AAR package
//     (names from the AAR's R.txt, values from the final table) to target/generated-sources/aapt;
//  5. writes com/android/tools/test_config.properties (test resource) for Robolectric.
import org.apache.maven.model.Resource

String aapt = project.properties['aapt.executable'] ?: 'aapt'
String frameworkRes = project.properties['framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
// the app's sources stay at the repository's root: src/main (property android.src.main)
File srcMain = new File(project.properties['android.src.main'] ?: new File(project.basedir, 'src/main').path)
File manifest = new File(srcMain, 'AndroidManifest.xml')
File appRes = new File(srcMain, 'res')
File assets = new File(srcMain, 'assets')
File out = new File(project.build.directory, 'aapt')
File genSrc = new File(project.build.directory, 'generated-sources/aapt')
File genTestRes = new File(project.build.directory, 'generated-test-resources/aapt')
[out, genSrc, genTestRes].each { it.deleteDir(); it.mkdirs() }

String appPackage = (manifest.text =~ /package\s*=\s*"([^"]+)"/)[0][1]

// --- 1. public.xml from the hand-written R.java (if any) ---------------------------------
File handR = new File(srcMain, "java/${appPackage.replace('.', '/')}/R.java")
Map<String, Integer> fixedIds = [:]   // "type/name" -> id
if (handR.isFile()) {
    String type = null
    handR.eachLine { line ->
        def c = line =~ /class\s+(\w+)\s*\{/
        if (c.find() && c.group(1) != 'R') { type = c.group(1); return }
        def f = line =~ /static\s+(?:final\s+)?int\s+(\w+)\s*=\s*(-?\d+|0x[0-9a-fA-F]+)\s*;/
        if (type && f.find()) fixedIds["${type}/${f.group(1)}".toString()] = Integer.decode(f.group(2))
    }
}
File publicRes = new File(out, 'public-res/values')
publicRes.mkdirs()
new File(publicRes, 'public.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    fixedIds.collect { k, id ->
        def (t, n) = k.split('/')
        // R field names use '_' where resource names may use '.', e.g. styles
        String resName = (t == 'style') ? n.replace('_', '.') : n
        "  <public type=\"${t}\" name=\"${resName}\" id=\"0x${Integer.toHexString(id)}\"/>"
    }.join('\n') + '\n</resources>\n'

// --- 2. AAR res dirs, fixed up for an API-29 android.jar ---------------------------------
File listFile = new File(project.parent.build.directory, "aars/${project.artifactId}.list")
List<Map> aars = listFile.readLines().findAll { it.trim() }.collect {
    def (coords, dir, pkg) = (it.split('\\|', -1) as List)
    [coords: coords, dir: new File(dir), pkg: pkg]
}
// attributes that API 29's framework-res.apk does not define (extend when aapt reports more)
List<String> newAndroidAttrs = ['lStar']
List<File> libRes = []
aars.eachWithIndex { aar, i ->
    File res = new File(aar.dir, 'res')
    if (!res.isDirectory() || !res.listFiles()) return
    File copy = new File(out, "res/${i}-${aar.dir.name}")
    res.eachFileRecurse { f ->
        if (f.isDirectory()) return
        File t = new File(copy, res.toPath().relativize(f.toPath()).toString())
        t.parentFile.mkdirs()
        if (f.name.endsWith('.xml')) {
            String s = f.getText('UTF-8')
            // aapt2-only syntax -> aapt1: <id name="x"/> is <item type="id" name="x"/>
            s = s.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                 .replaceAll(/<id\s+name="([^"]+)"\s*>([^<]*)<\/id>/, '<item type="id" name="$1">$2</item>')
            newAndroidAttrs.each { a ->
                s = s.replaceAll(/<attr\s+name="android:${a}"\s*\/>/, '')
                     .replaceAll(/\s+android:${a}="[^"]*"/, '')
            }
            t.setText(s, 'UTF-8')
        } else {
            t.bytes = f.bytes
        }
    }
    libRes << copy
}

// --- 3. aapt ------------------------------------------------------------------------------
File apk = new File(out, 'resources.ap_')
File gen = new File(out, 'gen')
gen.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
                    '-M', manifest.path, '-I', frameworkRes,
                    '-S', publicRes.parentFile.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
libRes.each { cmd += ['-S', it.path] }
if (assets.isDirectory()) cmd += ['-A', assets.path]
cmd += ['-F', apk.path, '-J', gen.path, '--output-text-symbols', out.path]
new File(out, 'aapt-command.txt').text = cmd.join(' \\\n  ') + '\n'
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
String aaptOut = proc.inputStream.text
int rc = proc.waitFor()
new File(out, 'aapt-output.txt').text = aaptOut
if (rc != 0) throw new IllegalStateException("aapt failed (${rc}), see ${out}/aapt-output.txt:\n" + aaptOut.readLines().take(40).join('\n'))
log.info("[aapt] ${libRes.size()} library res dirs -> ${apk}")

// --- 4. R classes -------------------------------------------------------------------------
// R.txt lines: "int <type> <name> <value>" or "int[] styleable <name> { a, b }"
def parseRTxt = { File f ->
    Map<String, Map<String, String>> m = [:].withDefault { [:] }
    f.eachLine { line ->
        def x = line =~ /^(int(?:\[\])?)\s+(\w+)\s+(\w+)\s+(.*)$/
        if (x.find()) m[x.group(2)][x.group(3)] = "${x.group(1)}|${x.group(4).trim()}".toString()
    }
    m
}
def table = parseRTxt(new File(out, 'R.txt'))
// the hand-written app R must match what aapt assigned
List<String> mismatches = []
fixedIds.each { k, id ->
    def (t, n) = k.split('/')
    String v = table[t][n]?.split('\\|')[1]
    if (v == null || Integer.decode(v) != id) mismatches << "${k}: R.java ${id} (0x${Integer.toHexString(id)}), aapt ${v}"
}
if (mismatches) throw new IllegalStateException("hand-written R.java ids differ from aapt's:\n" + mismatches.join('\n'))
log.info("[aapt] ${fixedIds.size()} ids of ${handR.name} match the resource table")

Map<String, Map<String, Set<String>>> byPackage = [:].withDefault { [:].withDefault { new TreeSet<String>() } }
aars.each { aar ->
    File rtxt = new File(aar.dir, 'R.txt')
    if (!aar.pkg || aar.pkg == appPackage || !rtxt.isFile() || rtxt.length() == 0) return
    parseRTxt(rtxt).each { t, names -> byPackage[aar.pkg][t].addAll(names.keySet()) }
}
int missing = 0
byPackage.each { pkg, types ->
    def sb = new StringBuilder("/* generated by build/resources.groovy */\npackage ${pkg};\n\npublic final class R {\n  private R() {}\n")
    types.each { t, names ->
        sb << "  public static final class ${t} {\n    private ${t}() {}\n"
        names.each { n ->
            String e = table[t][n]
            if (e == null) { missing++; return }   // e.g. styleable entries of dropped android:lStar
            def (kind, v) = e.split('\\|', 2)
            sb << (kind == 'int[]' ? "    public static int[] ${n} = ${v};\n" : "    public static int ${n} = ${v};\n")
        }
        sb << "  }\n"
    }
    sb << "}\n"
    File f = new File(genSrc, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = sb.toString()
}
log.info("[aapt] R classes for ${byPackage.size()} library packages (${missing} symbols absent from the table)")
project.addCompileSourceRoot(genSrc.path)

// --- 5. Robolectric's test_config.properties (what AGP's unitTests.includeAndroidResources writes)
File cfg = new File(genTestRes, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = manifest.absolutePath
props['android_resource_apk'] = apk.absolutePath
props['android_merged_assets'] = assets.absolutePath
props['android_custom_package'] = appPackage
cfg.withWriter { props.store(it, 'generated by build/resources.groovy') }
project.addTestResource(new Resource(directory: genTestRes.path))
