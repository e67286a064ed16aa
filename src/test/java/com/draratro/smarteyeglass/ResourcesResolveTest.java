/*
 * Checks that each R field referenced from the app's main Java sources names a packaged resource,
 * and that the resource's content loads for the types that have content. findReferences walks the
 * source root and blanks comments and literals with stripCommentsAndLiterals. It then collects
 * "Rclass type name" keys, choosing each file's R class through implicitRClass. resolve takes each
 * key through reflection to an id, and through Resources to a name and a value. The test gathers
 * every failure before failing once, so a single run lists all broken references.
 */
package com.draratro.smarteyeglass;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every R.&lt;type&gt;.&lt;name&gt; that the app's code uses resolves through the packaged resources, so
 * no job stops on Resources$NotFoundException. The references are found by scanning
 * src/main/java; each is resolved in the R class its file uses (com.draratro.smarteyeglass.R or
 * com.sonyericsson.j2.R).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesResolveTest {

    /**
     * The two R classes a bare R can mean; implicitRClass picks one from the file's package.
     */
    private static final String APP_R = "com.draratro.smarteyeglass.R";
    private static final String J2_R = "com.sonyericsson.j2.R";

    /** An R reference, optionally qualified: com.sonyericsson.j2.R.string.x, R.string.x. */
    private static final Pattern REFERENCE =
            Pattern.compile("(?<![\\w.])((?:\\w+\\.)*)R\\.(\\w+)\\.(\\w+)");
    /**
     * MULTILINE lets ^ match at each line start. implicitRClass reads the first package statement
     * and the first import of a class named R.
     */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
    private static final Pattern IMPORT_R = Pattern.compile("^\\s*import\\s+([\\w.]+\\.R)\\s*;", Pattern.MULTILINE);

    @Test
    public void everyReferencedResourceResolves() throws Exception {
        // Keys sit in a TreeMap, so failures print sorted by R class, then type, then name.
        Map<String, String> references = findReferences();
        // An empty scan would otherwise pass with nothing checked, for example when basedir points
        // at a tree with no references.
        assertTrue("no R references found under " + sourceRoot(), references.size() > 0);

        Resources resources = RuntimeEnvironment.getApplication().getResources();
        List<String> failures = new ArrayList<>();
        // Every key is tried before failing, and each failure reads "key (file): problem".
        for (Map.Entry<String, String> reference : references.entrySet()) {
            String problem = resolve(resources, reference.getKey());
            if (problem != null) {
                failures.add(reference.getKey() + " (" + reference.getValue() + "): " + problem);
            }
        }
        if (!failures.isEmpty()) {
            fail(failures.size() + " of " + references.size() + " referenced resources do not resolve:\n"
                    + String.join("\n", failures));
        }
    }

    /** Maps "Rclass type name" to the first file that uses it. */
    private static Map<String, String> findReferences() throws IOException {
        Map<String, String> references = new TreeMap<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(sourceRoot())) {
            // R.java itself is skipped because its field declarations are not uses. Sorting makes
            // the first file recorded for a key the same on every run.
            files = walk.filter(p -> p.toString().endsWith(".java"))
                    .filter(p -> !p.getFileName().toString().equals("R.java"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        for (Path file : files) {
            // Blanking comments and literals keeps an R.x.y written in a comment or string from
            // counting as a use.
            String code = stripCommentsAndLiterals(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            String implicitR = implicitRClass(code);
            Matcher m = REFERENCE.matcher(code);
            while (m.find()) {
                // Group 1 is the dotted prefix before R and is empty for a bare R. For example,
                // com.sonyericsson.j2.R.string.x gives "com.sonyericsson.j2.", "string" and "x".
                String qualifier = m.group(1);
                String rClass;
                if (qualifier.isEmpty()) {
                    rClass = implicitR;
                } else if (qualifier.equals("android.")) {
                    continue; // framework resources
                } else {
                    rClass = qualifier + "R";
                }
                // When no R class is known, the key starts with "?", which resolve reports as a
                // failure. For example, a bare R.string.x in an app-package file gives
                // "com.draratro.smarteyeglass.R string x".
                String key = (rClass == null ? "?" : rClass) + " " + m.group(2) + " " + m.group(3);
                // putIfAbsent keeps the first file in sorted path order, stored relative to the
                // source root.
                references.putIfAbsent(key, sourceRoot().relativize(file).toString());
            }
        }
        return references;
    }

    /** The R class an unqualified "R." means in a file: its import, else its own package's. */
    private static String implicitRClass(String code) {
        // An import of any class named R wins over the package rule.
        Matcher imp = IMPORT_R.matcher(code);
        if (imp.find()) {
            return imp.group(1);
        }
        Matcher pkg = PACKAGE.matcher(code);
        if (pkg.find()) {
            String p = pkg.group(1);
            // Only these two exact packages map to an R class. A subpackage such as
            // com.draratro.smarteyeglass.image with no R import yields null.
            if (p.equals("com.draratro.smarteyeglass")) {
                return APP_R;
            }
            if (p.equals("com.sonyericsson.j2")) {
                return J2_R;
            }
        }
        return null;
    }

    /** Returns null when the reference resolves, else what went wrong. */
    private static String resolve(Resources res, String key) {
        // Keys come from findReferences as three space-separated parts. Java identifiers hold no
        // spaces, so the split is exact.
        String[] parts = key.split(" ");
        String rClass = parts[0];
        String type = parts[1];
        String name = parts[2];
        if (type.equals("styleable")) {
            return null; // attribute index tables, not resources
        }
        if (rClass.equals("?")) {
            return "the file uses R without an import, outside both R packages";
        }
        int id;
        try {
            // Reads the static int from the nested class, for example
            // com.draratro.smarteyeglass.R$string. A missing class or field lands in the catch.
            id = Class.forName(rClass + "$" + type).getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return "no field " + rClass + "." + type + "." + name;
        }
        try {
            // Both R classes are checked against the app package. An id from com.sonyericsson.j2.R
            // must therefore name the same type and name among the app's packaged resources.
            String expected = "com.draratro.smarteyeglass:" + type + "/" + name;
            String actual = res.getResourceName(id);
            if (!expected.equals(actual)) {
                // A mismatch reports the id as eight hex digits along with the resource it names
                // instead. An id that names nothing throws and is reported by the outer catch.
                return String.format("id 0x%08x is %s", id, actual);
            }
            // Beyond the name check, each content type is loaded, so a resource whose value cannot
            // be read also fails.
            switch (type) {
                case "string":
                    res.getString(id);
                    break;
                case "array":
                    if (res.getStringArray(id) == null) {
                        return "not a string array";
                    }
                    break;
                case "bool":
                    res.getBoolean(id);
                    break;
                case "dimen":
                    res.getDimensionPixelSize(id);
                    break;
                case "drawable":
                    if (res.getDrawable(id, null) == null) {
                        return "drawable does not load";
                    }
                    break;
                case "layout":
                case "xml":
                    // Reading the first parser event proves the compiled XML opens. The parser is
                    // then closed.
                    XmlResourceParser parser = res.getXml(id);
                    parser.next();
                    parser.close();
                    break;
                case "raw":
                    try (InputStream in = res.openRawResource(id)) {
                        // One byte is enough to tell an empty raw file from one with content.
                        if (in.read() < 0) {
                            return "empty";
                        }
                    }
                    break;
                default:
                    break; // id and the rest: the name lookup above is the check
            }
            return null;
        } catch (Exception e) {
            return e.toString();
        }
    }

    private static Path sourceRoot() {
        // Uses the basedir system property when it is set, else the working directory. The path is
        // made absolute and normalized so that relativize in findReferences works.
        return Paths.get(System.getProperty("basedir", "."), "src", "main", "java").toAbsolutePath().normalize();
    }

    /**
     * Blanks comments and the contents of string and char literals, so only code is scanned.
     * Line breaks are kept.
     */
    private static String stripCommentsAndLiterals(String s) {
        // Each literal keeps its quotes but loses its contents, so "R.string.x" becomes "".
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            if (c == '/' && next == '/') {
                // The newline is not consumed here, so the plain-character branch copies it and
                // line breaks survive.
                while (i < s.length() && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && next == '*') {
                i += 2;
                while (i < s.length() && !(s.charAt(i) == '*' && i + 1 < s.length() && s.charAt(i + 1) == '/')) {
                    if (s.charAt(i) == '\n') {
                        out.append('\n');
                    }
                    i++;
                }
                i += 2;
                // A single space stands in for the comment so tokens on either side do not join.
                out.append(' ');
            } else if (c == '"' || c == '\'') {
                out.append(c);
                i++;
                while (i < s.length() && s.charAt(i) != c) {
                    // A backslash also skips the next character, so an escaped quote does not end
                    // the literal.
                    if (s.charAt(i) == '\\') {
                        i++;
                    }
                    i++;
                }
                out.append(c);
                i++;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
