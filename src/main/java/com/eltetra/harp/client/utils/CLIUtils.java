package com.eltetra.harp.client.utils;

import com.eltetra.harp.client.HarpSession;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Provides some common utilities for creating command-line scripts for Titania Delivery.
 *
 */
public class CLIUtils {

    /** 
     * Adds URL, username, and password options and makes them required.  These are for specifying
     * the Titania Deliver URL and if necessary logging in.
     * 
     * @param opts The {@link Options} object; values will be added here
     */
    public static void addConnectionOptions(Options opts) {
        // Short names double as the keys initSession reads with getOptionValue('l'), 'u' and 'p';
        // renaming one here without changing it there yields a null value.
        Option opt = new Option("l", "url", true, "The Titania Delivery Application's URL, Usually ends in '/admin' (required).");
        // Required options make parsing fail when any is absent, so a --help-only run also fails
        // unless the caller checks for it before parsing with these options.
        opt.setRequired(true);
        opts.addOption(opt);
        opt = new Option("u", "user", true, "Username (required)");
        opt.setRequired(true);
        opts.addOption(opt);
        opt = new Option("p", "password", true, "Password (required)");
        opt.setRequired(true);
        opts.addOption(opt);    
    }
    
    /** 
     * Adds a --projectKey option and makes it required.  This is for specifying the Titania Delivery
     * project key.
     * 
     * @param opts The {@link Options} object; values will be added here
     */    
    public static void addProjectKeyOption(Options opts) {
        // The value is read by callers under the long name "projectKey" or the short name "k";
        // both must stay unique within the Options set.
        Option opt = new Option("k", "projectKey", true, "The project key (required).");
        opt.setRequired(true);
        opts.addOption(opt);        
    }
    
    /** 
     * Adds a --verbose flag.  This will cause more output to be printed if specified.
     * 
     * @param opts The {@link Options} object; values will be added here
     */       
    public static void addVerboseOption(Options opts) {
        // Takes no argument, so its presence alone is the signal; callers test it with hasOption.
        Option opt = new Option("v", "verbose", false, "Run in verbose mode.");
        opts.addOption(opt);                
    }
    
    /** 
     * Adds an optional --folderPath option.  This is for specifying a folder path within the project.
     * 
     * @param opts The {@link Options} object; values will be added here
     */           
    public static void addFolderPathOption(Options opts) {
        // Left optional so a walk or sync can target the whole project when no folder is given.
        Option opt = new Option("f", "folderPath", true, "The folder path within the project (optional).");
        opt.setRequired(false);
        opts.addOption(opt);                
    }

    /** 
     * Adds a --help flag.  This will cause command help to be printed if specified.
     * 
     * @param opts The {@link Options} object; values will be added here
     */
    public static void addHelpOpt(Options opts) {
        // Optional, but it does not relax the required connection options during parsing.
        Option opt = new Option("h", "help", false, "Print this message.");
        opt.setRequired(false);
        opts.addOption(opt);        
    }
    
    /**
     * Given a {@link CommandLine} object that might contain URL, username, and password options, creates
     * a {@link HarpSession} object and invokes the {@link HarpSession#login(String, String)} method.
     * This method is intended to save clients the trouble of doing this manually if they do not
     * wish to do anything special with authentication.  If the user does not wish to log in, 
     * create a regular {@link HarpSession} object instead.
     * 
     * @param cl The command line object
     * @return A {@link HarpSession} object
     * @throws IOException if there is a problem communicating with Titania Delivery during login.
     */
    public static HarpSession initSession(CommandLine cl) throws IOException {
        // Reads by short name, so these letters must match addConnectionOptions; a missing option
        // gives null, which is passed on unchecked.
        String url = cl.getOptionValue('l');
        String user = cl.getOptionValue('u');
        String password = cl.getOptionValue('p');
        
        // The session is built before login and login failure propagates as IOException, so no
        // half-logged-in session is returned.
        HarpSession sess = new HarpSession(url);
        sess.login(user, password);
        
        return sess;
    }
}
