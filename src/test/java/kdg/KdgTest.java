/*
 * Runs the generator entry point Kdg.main end to end and checks the files it writes into a fresh
 * temporary folder. Helpers run the command and read one result, list every written file, and
 * check that expected lines appear in order without needing to be adjacent. Tests cover each
 * output mode, mode lists, refused arguments and dictionaries, and the default output location.
 */
package kdg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KdgTest
{
    /**
     * The path is relative, so it resolves against the working directory the tests run from.
     */
    private static final String DICT = "src/test/resources/test.xml";

    /**
     * JUnit gives each test its own empty folder, so written() never sees another test's files.
     */
    @TempDir
    Path dir;

    /** Runs the command line with an output file in dir/out and returns the lines of one file. */
    private List<String> run(String modes, String file) throws IOException {
        // The output path names a file x inside out; the generated files land in its parent folder
        // out, under names the generator picks.
        Kdg.main(new String[] {modes, DICT, dir.resolve("out/x").toString()});
        return Files.readAllLines(dir.resolve("out").resolve(file));
    }

    private Set<String> written() throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            // Paths become relative to dir with '/' separators on every platform, so they compare
            // equal to literals such as "out/testdict.h"; folders are dropped.
            return files.filter(Files::isRegularFile)
                    .map(f -> dir.relativize(f).toString().replace(File.separatorChar, '/'))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    private static void assertInOrder(List<String> lines, String... expected) {
        int last = -1;
        for (String line : expected) {
            // indexOf gives the first match or -1, and last starts at -1, so a missing line fails.
            // Example: lines [a, b] with expected b, a gives 1 then 0, which fails. A line
            // expected twice also fails.
            int at = lines.indexOf(line);
            assertTrue(at > last, "missing or out of order: " + line);
            last = at;
        }
    }

    @Test
    void cppWritesHeaderAndBody() throws IOException {
        List<String> header = run("cpp", "testdict.h");
        assertInOrder(header, "\t\tLogin,//0", "\t\tPing,//1", "\t\tUserName,//0", "\t\tCount,//1",
                "\t\tFlag,//2", "\t\tRed = 1,", "\t\tBlue = 4,", "\t\tOff,//0", "\t\tOn,//1");
        List<String> body = Files.readAllLines(dir.resolve("out/testdict.cc"));
        assertInOrder(body, "const uint8_t Test::dictID = 7;", "const uint8_t Test::dictVer = 2;",
                "const uint8_t req_login[] = { Test::UserName,Test::Count};",
                "\t{ Test::Login,sizeof(req_login), req_login },", "\t{ Test::Ping, 0, 0 },",
                "const uint8_t req_meta_count[] = { Test::UserName};", "\t{Test::Flag,0,0},");
    }

    @Test
    void javaWritesClassInPackageFolder() throws IOException {
        List<String> lines = run("java", "kmsg/test/Test.java");
        assertInOrder(lines, "package kmsg.test;", "\tpublic final short dictID = 7;", "\t\tPing,//1",
                "\t\tCount,//1", "\t\tFlag;//2", "\t\tRed (1),", "\t\tBlue (4);", "\t\tOff,//0", "\t\tOn//1");
        assertTrue(lines.stream().anyMatch(line -> line.endsWith("(Test_MsgID.Ping.ordinal(), 0, null), ")));
    }

    @Test
    void luaWritesOneTable() throws IOException {
        assertInOrder(run("lua", "testdict.lua"), "Test = ", "\t[\"Login\"] = 0,", "\t[\"Ping\"] = 1,",
                "\t[\"Flag\"] = 2,", "\t[1] = 1,", "\t[2] = 2,", "\t[\"Blue\"] = 4,", "\t[\"On\"]= 1,");
    }

    @Test
    void rsmcWritesTagParser() throws IOException {
        assertInOrder(run("rsmc", "message_dict.cc"), "   if ( strcasecmp(tag_id,\"UserName\")==0)",
                "   else if ( strcasecmp(tag_id,\"Count\")==0)", "     temp_u32 = strtoul(tag_val,NULL,16);",
                "      mKMsg->addTag(KTagFactory::createKTag(Test::Flag));",
                "         snprintf(mErrStr,sizeof(mErrStr),\"ERR: TAG_ERR_UNKNOWN_TAGID TAG_ERR_TAGID=%s\",tag_id);",
                "         strncat(mErrStr,temp_str,sizeof(mErrStr)-strlen(mErrStr)-1);", "       case Test::Flag:");
    }

    @Test
    void modeListRunsEachMode() throws IOException {
        run("cpp,lua", "testdict.lua");
        assertEquals(Set.of("out/testdict.h", "out/testdict.cc", "out/testdict.lua"), written());
        // The same folder now also holds the rsmc parser and the java class under its package
        // path, so all covers four modes.
        run("all", "message_dict.cc");
        assertEquals(Set.of("out/testdict.h", "out/testdict.cc", "out/testdict.lua", "out/message_dict.cc",
                "out/kmsg/test/Test.java"), written());
    }

    @Test
    void validateRefusesBadArguments() throws IOException {
        String out = dir.resolve("out/x").toString();
        // A single argument is refused; mode names are case-sensitive, and a trailing comma counts
        // as an unknown mode.
        assertThrows(IllegalArgumentException.class, () -> Kdg.main(new String[] {"cpp"}));
        assertThrows(UnsupportedOperationException.class, () -> Kdg.main(new String[] {"CPP", DICT, out}));
        assertThrows(UnsupportedOperationException.class, () -> Kdg.main(new String[] {"cpp,", DICT, out}));
        assertThrows(IllegalArgumentException.class,
                () -> Kdg.main(new String[] {"cpp", dir.resolve("missing.xml").toString(), out}));
        // No refused call created out, so arguments are checked before anything is written.
        assertFalse(Files.exists(dir.resolve("out")));
    }

    @Test
    void loadRefusesCutOrIncompleteDictionary() throws IOException {
        // Both an unterminated document and a dictionary with no MsgList must be refused.
        Files.writeString(dir.resolve("cut.xml"), "<Dict name=\"Cut\"><TagList>");
        Files.writeString(dir.resolve("nomsg.xml"), "<Dict name=\"NoMsg\"><TagList/></Dict>");
        for (String input : new String[] {"cut.xml", "nomsg.xml"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> Kdg.main(new String[] {"cpp", dir.resolve(input).toString(), dir.resolve("out/x").toString()}));
        }
        // Only the two inputs remain, so a refused dictionary leaves no partial output.
        assertEquals(Set.of("cut.xml", "nomsg.xml"), written());
    }

    @Test
    void noMetaListStillGetsEnumsAndNoOutputFileWritesBesideInput() throws IOException {
        Path input = dir.resolve("small.xml");
        Files.writeString(input, "<Dict name=\"Small\" id=\"1\" ver=\"1\">"
                + "<TagList><Tag name=\"A\" type=\"KT_UINT8\"/></TagList><MsgList><Msg name=\"M\"/></MsgList>"
                + "<TagEnum name=\"E\"><Tag name=\"X\" value=\"5\"/></TagEnum></Dict>");
        // With no output argument, the file goes beside the input, named from the lower-cased
        // dictionary name plus dict.lua.
        Kdg.main(new String[] {"lua", input.toString()});
        List<String> lines = Files.readAllLines(dir.resolve("smalldict.lua"));
        int meta = lines.indexOf("[\"Small_MetaTags\"] = ");
        // Without a MetaList, an empty braces block still follows the meta header, and the enum
        // table E comes right after it.
        assertEquals(List.of("{", "},", "[\"E\"] = ", "{", "\t[\"X\"] = 5,"), lines.subList(meta + 1, meta + 6));
    }
}
