/*
 * Runs HarpScriptMain on a script written into the temp folder and on the bundled library example,
 * checking the files it writes, the lines it prints and the server's projects.
 */
package com.eltetra.harp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class HarpScriptMainTest extends StubTestBase {

    @Test
    void scriptGetsTheArgumentsAfterItsPath() throws Exception {
        // The script writes parameters[1] followed by arguments.length; with two arguments after
        // the script path the result is "x2", so the path itself is not counted.
        write("s.js", "java.nio.file.Files.writeString(java.nio.file.Paths.get(parameters[0]), parameters[1] + arguments.length);");
        HarpScriptMain.main(new String[] { tmp.resolve("s.js").toString(), tmp.resolve("out.txt").toString(), "x" });
        assertEquals("x2", Files.readString(tmp.resolve("out.txt")));
    }

    @Test
    void libraryExampleRunsAgainstTheServer() throws Exception {
        String out = stdout(() -> HarpScriptMain.main(new String[] { "examples/library-example.js", url(), "admin", "secret" }));
        assertTrue(out.contains("setFileMetadata: [greeting, sample]"), out);
        assertTrue(out.contains("getFile: Hello from the library example"), out);
        assertTrue(out.contains("logout: true"), out);
        assertEquals(1, server.projects.size());
    }
}
