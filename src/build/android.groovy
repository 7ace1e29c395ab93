// Runs at initialize (gmavenplus): does what the Android Gradle plugin would do for this build.
// 1. Each AAR dependency is replaced by its classes.jar, so every later plugin puts it on its class path.
// 2. kotlin-android-extensions is repackaged for the plain compiler (kotlinx.android.synthetic).
// 3. aapt compiles src/main/res with the AARs' resources and writes R for the app and the libraries.
// 4. Robolectric is told where the manifest and the compiled resources are.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarDir = new File(target, 'aar')
def resDirs = []
def packages = [] as LinkedHashSet

def unzip = { File zip, File into ->
    def zf = new ZipFile(zip)
    zf.entries().each { e ->
        def out = new File(into, e.name)
        if (e.directory) { out.mkdirs() } else {
            out.parentFile.mkdirs()
            out.withOutputStream { it << zf.getInputStream(e) }
        }
    }
    zf.close()
}

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'jar'
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) unzip(a.file, dir)
    def jar = new File(dir, 'classes.jar')
    a.file = jar
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) resDirs << res
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

// kotlin-android-extensions is built against Gradle's shaded compiler: rename its packages back.
def extIn = new File(session.localRepository.basedir,
        "org/jetbrains/kotlin/kotlin-android-extensions/${project.properties['kotlin.version']}/" +
        "kotlin-android-extensions-${project.properties['kotlin.version']}.jar")
def extOut = new File(target, 'android-extensions.jar')
if (!extOut.exists()) {
    target.mkdirs()
    def rules = new File(target, 'jarjar-rules.txt')
    rules.text = 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1\n'
    new org.pantsbuild.jarjar.Main().process(rules, extIn, extOut)
}

// R.java and the compiled resources
def base = project.basedir
def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path,
        '--extra-packages', packages.join(':'), '-F', apk.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\n" +
        "android_resource_apk=${apk.path}\n" +
        "android_custom_package=com.fenvolio.app.vivid\n"
