import java.io.*; import java.nio.file.*; import java.util.*; import java.util.regex.*;
import java.util.stream.*; import java.util.zip.*; import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*; import javax.xml.transform.dom.DOMSource; import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/** Run by Maven (exec, generate-sources): java tools/AndroidPrep.java BASEDIR BUILDDIR FRAMEWORK_RES_APK
 *  1. unzips each AAR of BUILDDIR/aar (aar-test) and its classes.jar, libs/*.jar into BUILDDIR/classes (test-classes)
 *  2. rewrites the AARs' res for Debian's aapt (aapt1), which reads no aapt2-only syntax
 *  3. aapt: R.java of the app and of every AAR package into BUILDDIR/generated-sources/r, and BUILDDIR/resources.ap_ */
public class AndroidPrep {
  static Set<String> fwAttrs; static int fwApi; static final Set<String> stubbed = new HashSet<>();

  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]), out = Paths.get(a[1]); String fw = a[2];
    if (!Files.exists(Paths.get(fw))) throw new IOException(fw + " missing: apt-get install aapt android-framework-res");
    fwAttrs = new HashSet<>(dump(fw, "resources", "spec resource 0x[0-9a-f]+ android:attr/(\\w+)"));
    fwApi = Integer.parseInt(dump(fw, "badging", "sdkVersion:'(\\d+)'").get(0));
    List<Path> libs = explode(out.resolve("aar"), out.resolve("classes"));
    explode(out.resolve("aar-test"), out.resolve("test-classes"));
    Path tmp = out.resolve("aapt-r"), assets = base.resolve("src/main/assets");
    deleteTree(tmp); Files.createDirectories(tmp);
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", base + "/src/main/AndroidManifest.xml", "-S", base + "/src/main/res")); // first -S wins
    Set<String> pkgs = new TreeSet<>();
    for (Path lib : libs) {
      Path res = lib.resolve("res"), rtxt = lib.resolve("R.txt");
      if (Files.isDirectory(res)) { fixRes(res); cmd.addAll(List.of("-S", res.toString())); }
      if (Files.exists(rtxt) && Files.size(rtxt) > 0) { // needs its own R class: classes.jar has none
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
        if (m.find()) pkgs.add(m.group(1));
      }
    }
    if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
    cmd.addAll(List.of("-I", fw, "-J", tmp.toString(), "-F", out + "/resources.ap_"));
    if (!pkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
    int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
    if (rc != 0) { System.err.println("aapt failed: " + String.join(" ", cmd)); System.exit(rc); }
    sync(tmp, out.resolve("generated-sources/r")); // unchanged R.java keeps its date: javac may skip the build
  }
  static List<String> dump(String apk, String what, String regex) throws Exception {
    Process p = new ProcessBuilder("aapt", "dump", what, apk).redirectErrorStream(true).start();
    Matcher m = Pattern.compile(regex).matcher(new String(p.getInputStream().readAllBytes()));
    List<String> found = new ArrayList<>();
    while (m.find()) found.add(m.group(1));
    if (p.waitFor() != 0 || found.isEmpty()) throw new IOException("aapt dump " + what + " " + apk + " failed");
    return found;
  }

  /** Unzips every dir/X.aar into dir/X/ and its jars into classes; returns the X folders. */
  static List<Path> explode(Path dir, Path classes) throws IOException {
    Path list = Paths.get(dir + ".files"); // what the last run put into classes: an AAR may be gone since
    List<String> before = Files.exists(list) ? Files.readAllLines(list) : List.of();
    for (String f : before) Files.deleteIfExists(classes.resolve(f));
    List<String> done = new ArrayList<>(); List<Path> result = new ArrayList<>();
    List<Path> aars = Files.isDirectory(dir) ? ls(dir).filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList()) : List.of();
    for (Path aar : aars) {
      Path d = Paths.get(aar.toString().replaceAll("\\.aar$", ""));
      deleteTree(d);
      unzip(aar, d, e -> e.equals("classes.jar") || e.startsWith("libs/") || e.startsWith("res/")
          || e.equals("AndroidManifest.xml") || e.equals("R.txt"));
      List<Path> jars = new ArrayList<>(List.of(d.resolve("classes.jar")));
      if (Files.isDirectory(d.resolve("libs"))) ls(d.resolve("libs")).filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
      for (Path jar : jars) if (Files.exists(jar)) unzip(jar, classes, e -> !e.equals("META-INF/MANIFEST.MF") && done.add(e));
      result.add(d);
    }
    Files.createDirectories(list.getParent()); Files.write(list, done);
    if (!done.equals(before)) deleteTree(dir.resolveSibling("maven-status")); // other AARs: javac compiles all
    return result;
  }
  interface Filter { boolean accept(String entry); }
  static void unzip(Path zip, Path dest, Filter filter) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || !filter.accept(e.getName())) continue;
        Path f = dest.resolve(e.getName()).normalize();
        if (!f.startsWith(dest)) throw new IOException("bad entry " + e.getName() + " in " + zip);
        Files.createDirectories(f.getParent());
        Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
        if (e.getLastModifiedTime() != null) Files.setLastModifiedTime(f, e.getLastModifiedTime()); // javac up-to-date check
      }
    }
  }
  static Stream<Path> ls(Path d) throws IOException { try (Stream<Path> s = Files.list(d)) { return s.collect(Collectors.toList()).stream(); } }
  static List<Path> files(Path d) throws IOException { try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); } }
  static void deleteTree(Path p) throws IOException {
    if (Files.exists(p)) try (Stream<Path> s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f); }
  }
  static void sync(Path from, Path to) throws IOException {
    Set<Path> keep = new HashSet<>();
    for (Path f : files(from)) {
      Path rel = from.relativize(f), dest = to.resolve(rel); keep.add(rel);
      if (Files.exists(dest) && Arrays.equals(Files.readAllBytes(f), Files.readAllBytes(dest))) continue;
      Files.createDirectories(dest.getParent()); Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
    }
    if (Files.exists(to)) for (Path f : files(to)) if (!keep.contains(to.relativize(f))) Files.delete(f);
  }

  /** aapt1 fixes: values-v31 etc., <macro>, <id>, "30%" dimens, styleable attrs, forward @id references. */
  static void fixRes(Path res) throws Exception {
    for (Path d : ls(res).collect(Collectors.toList())) { // API > framework-res: attrs/colors it lacks
      Matcher m = Pattern.compile("-v(\\d+)$").matcher(d.getFileName().toString());
      if (m.find() && Integer.parseInt(m.group(1)) > fwApi) deleteTree(d);
    }
    Map<String, String> macros = new HashMap<>();
    Set<Path> valueFiles = new HashSet<>();
    for (Path f : files(res)) {
      if (!f.getParent().getFileName().toString().startsWith("values") || !f.toString().endsWith(".xml")) continue;
      valueFiles.add(f);
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile());
      Element root = doc.getDocumentElement();
      for (Element e : children(root)) {
        String tag = e.getTagName(), name = e.getAttribute("name"), text = e.getTextContent().trim();
        if (tag.equals("macro")) { macros.put(name, text); root.removeChild(e); }  // inlined below
        else if (tag.equals("id")) root.replaceChild(item(doc, "id", name, null), e);
        else if (tag.equals("dimen") && text.endsWith("%")) root.replaceChild(item(doc, "dimen", name, text), e);
        else if (tag.equals("declare-styleable")) {
          Set<String> seen = new HashSet<>();
          for (Element attr : children(e)) {
            String an = attr.getAttribute("name");
            if (!attr.getTagName().equals("attr")) continue;
            if (!seen.add(an)) { e.removeChild(attr); continue; }            // named twice
            if (!an.startsWith("android:")) continue;
            attr.removeAttribute("format");                                   // no format on a framework attr
            while (attr.getFirstChild() != null) attr.removeChild(attr.getFirstChild());
            String bare = an.substring(8);
            if (fwAttrs.contains(bare)) continue;
            // newer than framework-res (android:lStar): a local attr android_X keeps the field NAME_android_X
            attr.setAttribute("name", "android_" + bare);
            if (stubbed.add(bare)) {
              Element def = doc.createElement("attr");
              def.setAttribute("name", "android_" + bare);
              def.setAttribute("format", "reference|string|color|dimension|boolean|integer|float|fraction");
              root.insertBefore(def, e);
            }
          }
        }
      }
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.transform(new DOMSource(doc), new StreamResult(f.toFile()));
    }
    for (Path f : files(res)) {
      if (!f.toString().endsWith(".xml")) continue;
      String s = Files.readString(f), t = s;
      for (int i = 0; i < 10 && t.contains("@macro/"); i++) {
        Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(t);
        t = m.replaceAll(r -> Matcher.quoteReplacement(Objects.requireNonNull(macros.get(r.group(1)), r.group())));
      }
      if (!valueFiles.contains(f)) t = t.replace("\"@id/", "\"@+id/"); // aapt1: no @id/x before @+id/x
      if (!t.equals(s)) Files.writeString(f, t);
    }
  }
  static Element item(Document doc, String type, String name, String text) {
    Element i = doc.createElement("item");
    i.setAttribute("type", type); i.setAttribute("name", name);
    if (text != null) i.setTextContent(text);
    return i;
  }
  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
    return l;
  }
}
