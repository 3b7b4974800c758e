/*
 * Runs an interactive console session that fills a SyncConfig, mostly offering the config's
 * current values as defaults. Input comes from the system Console when one exists, which lets the
 * password be typed without echo, and otherwise from a Scanner over standard input. The
 * credentials are asked before the project key because answering "?" logs in with them to list the
 * account's projects.
 */
package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.HARPAccount;
import com.eltetra.harp.client.dto.HARPAccountProject;
import com.eltetra.harp.client.dto.HARPMemberAssociation;

import java.io.Closeable;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

class ConfigGenerator implements Closeable {

    /**
     * Closing it in close() also closes System.in.
     */
    private final Scanner scanner;
    /**
     * Null when the JVM has no interactive console, for example when input is redirected.
     */
    private final Console console;

    public ConfigGenerator() {
        scanner = new Scanner(System.in);
        console = System.console();
    }

    /**
     * Asks again until the answer is non-blank. With a non-null default, a blank answer returns
     * that default, even an empty one, which is how "" lets the user skip a question. With a null
     * default, only a non-blank answer ends the loop.
     */
    private String prompt(String prompt, String dflt) {
        String val = "";
        if (!StringUtils.isBlank(dflt)) {
            prompt = prompt + " (" + dflt + ")";
        }
        prompt = prompt + ": ";
        while (StringUtils.isBlank(val)) {
            if (console != null) {
                val = console.readLine(prompt);
            } else {
                System.out.print(prompt);
                val = scanner.nextLine();
            }
            if (dflt != null && StringUtils.isBlank(val)) {
                val = dflt;
                break;
            }
        }
        return val;
    }

    /**
     * Blank input is replaced by a non-blank default; with a blank default the prompt repeats.
     * Only the Console path hides what is typed.
     */
    private String promptNoEcho(String prompt, String dflt) {
        String val = null;
        while (StringUtils.isBlank(val)) {
            if (console != null) {
                val = new String(console.readPassword(prompt + ": "));
            } else {
                System.out.print(prompt + ": ");
                val = scanner.nextLine();
            }
            if (StringUtils.isBlank(val) && !StringUtils.isBlank(dflt)) {
                val = dflt;
            }
        }
        return val == null ? dflt : val;
    }

    /**
     * Returns false when the user declines to overwrite an existing file; only the existence of f
     * is checked here.
     */
    public boolean generateConfig(SyncConfig opts, File f) {

        if (f.exists()) {
            String anyway = this.prompt("Configuration file already exists. Overwrite?", "no");
            // Taking the first character cannot fail: the "no" default means the answer is never
            // empty.
            if (!"y".equalsIgnoreCase(anyway.substring(0, 1))) {
                return false;
            }
        }

        opts.setBaseUrl(this.prompt("Admin Application URL (ends in '/admin')", opts.getBaseUrl()));
        opts.setUsername(this.prompt("Username", opts.getUsername()));
        String prompt = "Password";
        if (opts.getPassword() != null) {
            prompt += " (blank to use parent config)";
        }
        opts.setPassword(this.promptNoEcho(prompt, opts.getPassword()));
        opts.setProjectKey(this.prompt("Project key (? to list)", opts.getProjectKey()));
        if ("?".equals(opts.getProjectKey())) {
            selectProjectFromList(opts);
        }
        // The empty default makes a blank answer mean no project folder.
        opts.setProjectFolder(this.prompt("Project folder [none]", ""));
        SyncConfig.MissingFileBehavior mfb = null;
        // Repeats until the answer, upper-cased and trimmed, names a MissingFileBehavior constant,
        // so "Delete " is accepted.
        while (mfb == null) {
            String dflt = opts.getMissingFileBehavior().toString().toLowerCase();
            String missing = this.prompt("Behavior for missing local files (download|delete|ignore)", dflt);
            try {
                mfb = SyncConfig.MissingFileBehavior.valueOf(missing.toUpperCase().trim());
            } catch (IllegalArgumentException e) {
                // ignore - prompt again
            }
        }
        opts.setMissingFileBehavior(mfb);
        List<String> patterns = new ArrayList<>();
        String pattern;
        // Collects patterns until the first blank answer; the list replaces any patterns the
        // config held.
        do {
            prompt = "Exclusion pattern (blank to skip)";
            if (!patterns.isEmpty()) {
                prompt = "Another exclusion pattern (blank to stop)";
            }
            pattern = this.prompt(prompt, "");
            if (!StringUtils.isBlank(pattern)) {
                patterns.add(pattern);
            }
        } while (StringUtils.isNotBlank(pattern));
        opts.setExcludePatterns(patterns);

        return true;
    }

    /**
     * Logs in with the credentials just entered; a connection failure ends the process with status
     * -1.
     */
    private void selectProjectFromList(SyncConfig opts) {
        HARPAccount account;
        try {
            try (HarpSession sess = new HarpSession(opts.getBaseUrl())) {
                sess.login(opts.getUsername(), opts.getPassword());
                account = sess.getAccountDetails();
            }
        } catch (IOException ioe) {
            System.out.println("Unable to connect to server to list projects. Exiting.");
            ioe.printStackTrace();
            System.exit(-1);
            // Never reached after System.exit, but lets the compiler treat account as assigned
            // below.
            return;
        }

        // Stream sorting is stable, so the three passes combine. Projects owned by the account
        // come first and the rest follow by owner name. Ties keep the earlier order by type, then
        // by display name.
        List<HARPAccountProject> projects = account.getProjectMemberships().stream()
                .sorted(Comparator.comparing(HARPMemberAssociation::getDisplayName))
                .sorted(Comparator.comparing(HARPAccountProject::getType))
                .sorted((a, b) -> {
                    boolean aOwned = (a.getOwner().getKey()).equals(account.getKey());
                    boolean bOwned = (b.getOwner().getKey()).equals(account.getKey());
                    if (aOwned && bOwned) {
                        return 0;
                    }
                    if (aOwned) {
                        return -1;
                    } else if (bOwned) {
                        return 1;
                    }
                    return a.getOwnerName().compareTo(b.getOwnerName());
                }).collect(Collectors.toList());

        // With no projects to choose from, the selection below could never be answered.
        if (projects.isEmpty()) {
            System.out.println("No projects found for this account. Exiting.");
            System.exit(-1);
            return;
        }

        // Entries are numbered from 1; non-numeric input counts as 0 and, like any other
        // out-of-range number, leads to another prompt.
        for (int i = 0; i < projects.size(); i++) {
            System.out.printf("[%s] %s (%s) (%s)\n", i + 1, projects.get(i).getDisplayName(), projects.get(i).getType(), projects.get(i).getOwnerName());
        }

        int n;
        do {
            String num = this.prompt("Which one? ", null);
            try {
                n = Integer.parseInt(num);
            } catch (NumberFormatException nfe) {
                n = 0;
            }
        } while (n < 1 || n > projects.size());
        opts.setProjectKey(projects.get(n - 1).getIdentity());
    }

    @Override
    public void close() throws IOException {
        this.scanner.close();
    }
}
