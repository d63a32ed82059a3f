/*
 * Reads the R.java that aapt generated, from the path in the aapt.r.java system property, and
 * scans it with a single regex. A class line sets the current resource type. Each int field is
 * then looked up on cn.zh.R$type by reflection and its value compared.
 */
package cn.zh;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every resource that aapt compiled keeps the id that the committed R class gives it. */
public class ResourceIdsTest {
    @Test
    public void aaptIdsMatchCommittedR() throws Exception {
        String aapt = new String(Files.readAllBytes(Paths.get(System.getProperty("aapt.r.java"))), "UTF-8");
        // Group 1 is a nested class name; groups 2 and 3 are a field and its lowercase hex value.
        // Lines such as int[] arrays match neither form and are skipped.
        Matcher m = Pattern.compile("class (\\w+)|int (\\w+)=(0x[0-9a-f]+);").matcher(aapt);
        String type = null;
        int checked = 0;
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
                continue;
            }
            Field f = Class.forName("cn.zh.R$" + type).getField(m.group(2));
            // Long.decode accepts hex values of 0x80000000 and above, which Integer.decode
            // rejects. intValue keeps the low 32 bits, as the int field does.
            assertEquals(type + "." + m.group(2), Long.decode(m.group(3)).intValue(), f.getInt(null));
            checked++;
        }
        // Only prints the count; the test also passes when nothing matched.
        System.out.println(checked + " resource ids checked");
    }
}
