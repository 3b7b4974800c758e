/*
 * Runs the script file named by the first argument in the Nashorn engine, exposing the remaining
 * arguments to it under both parameters and arguments.
 */
package com.eltetra.harp.client;

import java.io.FileReader;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class HarpScriptMain {
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("No script file specified.");
			System.exit(1);
			return;
		}

		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName("nashorn");

		// For args s.js a b, params becomes {a, b}; a lone script name gives an empty array.
		String[] params = new String[args.length - 1];
		System.arraycopy(args, 1, params, 0, args.length - 1);

		engine.put("parameters", params);
		engine.put("arguments", params);

		try (FileReader r = new FileReader(args[0])) {
			engine.eval(r);
		}
	}
}
