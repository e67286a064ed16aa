/*
 * Reads the R.java that aapt generated in the directory named by the system property
 * android.aapt.r and checks each resource id in it against both compiled R classes. Each nested
 * class except styleable is cut out with a regular expression, and each int field in it is
 * compared by reflection through idIn. The smarteyeglass R must hold every field with the same
 * value. The j2 R is checked only for the fields it has. The counter makes a file with nothing
 * parseable fail instead of passing with no checks.
 */
package com.draratro.smarteyeglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The ids aapt gives the packaged resources are the ones both hand-written R classes hold. */
public class AaptIdsMatchTest {

    @Test
    public void aaptIdsEqualBothRClasses() throws Exception {
        String aaptR = new String(Files.readAllBytes(Paths.get(System.getProperty("android.aapt.r"), "R.java")), "UTF-8");
        // DOTALL lets the lazy body span lines, and it stops at the first newline followed by four
        // spaces and a closing brace, which is where each nested class ends in aapt's layout.
        Matcher type = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(aaptR);
        int checked = 0;
        while (type.find()) {
            if (type.group(1).equals("styleable")) {
                continue;
            }
            Matcher field = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
            while (field.find()) {
                int id = Integer.decode(field.group(2));
                String name = type.group(1) + "." + field.group(1);
                // A field missing from the smarteyeglass R makes idIn return null, so this fails
                // with the type and field name as its message.
                assertEquals(name, Integer.valueOf(id), idIn(com.draratro.smarteyeglass.R.class, type.group(1), field.group(1)));
                Integer j2 = idIn(com.sonyericsson.j2.R.class, type.group(1), field.group(1));
                if (j2 != null) {
                    assertEquals(name, id, j2.intValue());
                }
                checked++;
            }
        }
        // Without this, a file whose layout no longer matches the patterns would pass with nothing
        // checked.
        assertTrue(checked > 0);
    }

    /**
     * Finds the public nested class with that simple name and reads the static field, which is why
     * getInt takes null; a missing class or field gives null.
     */
    private static Integer idIn(Class<?> r, String type, String name) throws Exception {
        for (Class<?> c : r.getClasses()) {
            if (c.getSimpleName().equals(type)) {
                try {
                    Field f = c.getField(name);
                    return f.getInt(null);
                } catch (NoSuchFieldException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
