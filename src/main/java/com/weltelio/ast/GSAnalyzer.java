/*
 * Scans a tree of Java sources with JavaParser, resolves each method call and object creation, and
 * writes as an indented JSON array those whose signature has an entry in a deprecation knowledge
 * base. The knowledge base is one static map, filled from a bundled resource when the class loads
 * and optionally overlaid from an extension file before scanning. main settles the options and
 * output path, analyzeDirectory walks the files, analyzeJavaFile visits the calls, and the two
 * analyze methods each return one finding or null. Calls that do not resolve fall back to matching
 * knowledge-base keys by name.
 */
package com.weltelio.ast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.resolution.UnsolvedSymbolException;
import com.github.javaparser.resolution.declarations.ResolvedConstructorDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class GSAnalyzer {
    
    /**
     * Used both to read the knowledge base and to write the report, which INDENT_OUTPUT
     * pretty-prints. It must be declared above the static block, because static initialisers run
     * in textual order and loadKnowledgeBase would otherwise see null.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);
    
    /**
     * Keyed by qualified signature. A later put replaces an earlier one with the same key, so
     * THIRD-PARTY entries override JDK-CORE ones and extension entries override both. It is filled
     * before scanning and only read afterwards.
     */
    private static Map<String, DeprecationInfo> knowledgeBase = new HashMap<>();
    
    static {
        // Runs once at class initialisation, before main, so the built-in entries are in place
        // before any extension file is laid over them.
        loadKnowledgeBase();
    }
    
    /**
     * Progress and errors all go to stderr. A command-line or analysis failure ends with exit
     * status 1, and success returns normally after the report is written.
     */
    public static void main(String[] args) {
        Options options = createOptions();
        CommandLineParser parser = new DefaultParser();
        
        try {
            CommandLine cmd = parser.parse(options, args);
            
            // Because -d is required, parsing fails before this check whenever -d is absent, and
            // the ParseException branch prints help instead.
            if (cmd.hasOption("h")) {
                printHelp(options);
                return;
            }
            
            // Never null here, since -d is required by createOptions.
            String directory = cmd.getOptionValue("d");
            // Kept as a string because getSeverity matches it exactly against severity_by_jdk keys
            // and isRemovedInTarget parses it as an integer. A value such as "1.8" therefore never
            // counts as removed and matches only a key spelled the same way.
            String targetJdk = cmd.getOptionValue("t", "17");
            String outputPath = cmd.getOptionValue("o");
            String targetDirectory = cmd.getOptionValue("td");
            String extensionKbPath = cmd.getOptionValue("e");
            // Any value other than "upgrade-blockers" behaves as all-deprecations (see
            // shouldIncludeInScope).
            String scope = cmd.getOptionValue("s", "all-deprecations");
            
            // Loaded after the static block has run, so its entries replace built-in ones that
            // have the same signature key.
            if (extensionKbPath != null) {
                loadExtensionKnowledgeBase(extensionKbPath);
            }
            
            // Generate default output path if not provided
            if (outputPath == null) {
                outputPath = generateDefaultOutputPath(directory);
            } else {
                // If a bare file name is provided, place it in oss/outputs/
                if (!outputPath.contains("/") && !outputPath.contains("\\")) {
                    // For example, -o my-report.json becomes oss/outputs/my-report.json, relative
                    // to the working directory. A value containing any slash or backslash is used
                    // as given.
                    outputPath = "oss/outputs/" + outputPath;
                }
            }
            
            // Ensure output directory exists
            Path outputDir = Paths.get(outputPath).getParent();
            // createDirectories also creates missing ancestors and does nothing when the directory
            // already exists.
            if (outputDir != null) {
                Files.createDirectories(outputDir);
            }
            
            System.err.println("WelteLio Analyzer - OSS Version");
            System.err.println("==================================");
            System.err.println("Directory: " + directory);
            System.err.println("Target JDK: " + targetJdk);
            System.err.println("Output: " + outputPath);
            if (targetDirectory != null) {
                System.err.println("Target Directory: " + targetDirectory);
            }
            System.err.println();
            
            // An IOException from walking a missing or unreadable search path propagates to the
            // generic catch below and ends the run.
            List<Map<String, Object>> results = analyzeDirectory(directory, targetJdk, targetDirectory, scope);
            
            // Replaces any existing file. Each finding becomes one JSON object, and key order is
            // not fixed because findings are HashMaps.
            objectMapper.writeValue(new File(outputPath), results);
            
            System.err.println("Analysis complete. Results written to: " + outputPath);
            // Counts the findings kept after scope filtering, not the calls that were examined.
            System.err.println("Total findings: " + results.size());
            
        } catch (ParseException e) {
            System.err.println("Error parsing command line: " + e.getMessage());
            printHelp(options);
            System.exit(1);
        } catch (Exception e) {
            System.err.println("Error during analysis: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * -d is the only required option and -h is the only one without an argument. "td" is a
     * two-character short option, so it is given as -td <dir>.
     */
    private static Options createOptions() {
        Options options = new Options();
        
        options.addOption(Option.builder("d")
                .longOpt("directory")
                .desc("Directory to analyze")
                .hasArg()
                .required()
                .build());
        
        options.addOption(Option.builder("t")
                .longOpt("target-jdk")
                .desc("Target JDK version (8, 11, 17, 21). Default: 17")
                .hasArg()
                .build());
        
        options.addOption(Option.builder("o")
                .longOpt("output")
                .desc("Output file path. Default: oss/outputs/{repo}_gs_insights_{timestamp}.json")
                .hasArg()
                .build());
        
        options.addOption(Option.builder("td")
                .longOpt("target-directory")
                .desc("Specific subdirectory within the repository to analyze")
                .hasArg()
                .build());
        
        options.addOption(Option.builder("e")
                .longOpt("extend-kb")
                .desc("Path to extension knowledge base JSON file")
                .hasArg()
                .build());
        
        options.addOption(Option.builder("s")
                .longOpt("scope")
                .desc("Analysis scope: upgrade-blockers (only breaking changes) or all-deprecations (complete audit). Default: all-deprecations")
                .hasArg()
                .build());
        
        options.addOption(Option.builder("h")
                .longOpt("help")
                .desc("Show help")
                .build());
        
        return options;
    }
    
    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(
                "java -jar gs-analyzer-1.0.0.jar",
                "\nWelteLio Analyzer - OSS Version\n" +
                "Universal deprecation detection powered by comprehensive Knowledge Base\n\n" +
                "Examples:\n" +
                "  java -jar gs-analyzer-1.0.0.jar -d ./myproject -t 17\n" +
                "  java -jar gs-analyzer-1.0.0.jar -d ./myproject -t 21 -o my-report.json\n" +
                "  java -jar gs-analyzer-1.0.0.jar -d ./myproject -t 17 -td src/main/java\n\n",
                options,
                "\nFor more information, visit: https://docs.depscan.example"
        );
    }
    
    /**
     * For example, -d ./myproject is made absolute and normalised, so the name is the real
     * directory and not "."; this gives
     * oss/outputs/myproject_gs_insights_<yyyy-MM-dd'T'HH-mm-ss>.json. The time uses hyphens rather
     * than colons so that it stays valid in file names.
     */
    private static String generateDefaultOutputPath(String directoryPath) {
        Path path = Paths.get(directoryPath).toAbsolutePath().normalize();
        String repoName = path.getFileName().toString();
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss"));
        String filename = repoName + "_gs_insights_" + timestamp + ".json";
        return "oss/outputs/" + filename;
    }
    
    /**
     * Reads the resource from the classpath root. A missing resource or a parse error only prints
     * a warning and leaves the map as filled so far, so the scan still runs, but every resolved
     * call without an entry is dropped.
     */
    private static void loadKnowledgeBase() {
        try {
            InputStream kbStream = GSAnalyzer.class.getResourceAsStream("/weltelio-kb.json");
            if (kbStream == null) {
                System.err.println("Warning: Built-in knowledge base not found");
                return;
            }
            
            JsonNode kbJson = objectMapper.readTree(kbStream);
            
            // Load JDK-CORE
            JsonNode jdkCore = kbJson.get("JDK-CORE");
            if (jdkCore != null) {
                jdkCore.fields().forEachRemaining(entry -> {
                    knowledgeBase.put(entry.getKey(), new DeprecationInfo(entry.getValue()));
                });
            }
            
            // Load THIRD-PARTY
            JsonNode thirdParty = kbJson.get("THIRD-PARTY");
            if (thirdParty != null) {
                thirdParty.fields().forEachRemaining(entry -> {
                    knowledgeBase.put(entry.getKey(), new DeprecationInfo(entry.getValue()));
                });
            }
            
            // Counts distinct keys, so a key that appears in both groups is counted once.
            System.err.println("Loaded " + knowledgeBase.size() + " deprecation entries from knowledge base");
            
        } catch (Exception e) {
            System.err.println("Warning: Could not load knowledge base: " + e.getMessage());
        }
    }
    
    /**
     * Unlike the built-in file, the top-level fields here are entries themselves and not JDK-CORE
     * or THIRD-PARTY groups. A read or parse failure only warns, and any entries added before the
     * failure stay in place.
     */
    private static void loadExtensionKnowledgeBase(String extensionPath) {
        try {
            JsonNode extensionJson = objectMapper.readTree(new File(extensionPath));
            extensionJson.fields().forEachRemaining(entry -> {
                knowledgeBase.put(entry.getKey(), new DeprecationInfo(entry.getValue()));
            });
            System.err.println("Loaded extension knowledge base from: " + extensionPath);
        } catch (Exception e) {
            System.err.println("Warning: Could not load extension knowledge base: " + e.getMessage());
        }
    }
    
    /**
     * The only type solver is reflection-based, so calls resolve against types on the analyzer's
     * own classpath, such as JDK classes. Calls on types from other scanned files or from project
     * dependencies generally throw UnsolvedSymbolException and take the name-matching fallback.
     */
    private static List<Map<String, Object>> analyzeDirectory(String directoryPath, String targetJdk, String targetDirectory, String scope) throws IOException {
        List<Map<String, Object>> allResults = new ArrayList<>();
        
        CombinedTypeSolver typeSolver = new CombinedTypeSolver();
        typeSolver.add(new ReflectionTypeSolver());
        
        JavaParser parser = new JavaParser(
                new ParserConfiguration().setSymbolResolver(
                        new JavaSymbolSolver(typeSolver)
                )
        );
        
        // Finding paths are made relative to basePath, not to searchPath, so with -td they still
        // begin with the subdirectory.
        Path basePath = Paths.get(directoryPath);
        Path searchPath = targetDirectory != null ? basePath.resolve(targetDirectory) : basePath;
        
        System.err.println("Scanning Java files in: " + searchPath);
        
        // try-with-resources closes the directory stream. forEach runs sequentially, so only one
        // thread adds to the plain ArrayList.
        try (Stream<Path> paths = Files.walk(searchPath)) {
            paths.filter(path -> path.toString().endsWith(".java"))
                 .forEach(javaFile -> {
                     try {
                         List<Map<String, Object>> fileResults = analyzeJavaFile(javaFile, parser, targetJdk, basePath, scope);
                         allResults.addAll(fileResults);
                     } catch (Exception e) {
                         System.err.println("Error analyzing " + javaFile + ": " + e.getMessage());
                     }
                 });
        }
        
        return allResults;
    }
    
    /**
     * Only the exact scope "upgrade-blockers" filters anything: it keeps severity "error" and
     * drops every other severity, including the default "info". Every other scope string keeps
     * everything.
     */
    private static boolean shouldIncludeInScope(String severity, String scope) {
        if ("upgrade-blockers".equals(scope)) {
            return "error".equals(severity);
        }
        // Default: all-deprecations - include everything
        return true;
    }
    
    private static List<Map<String, Object>> analyzeJavaFile(Path javaFile, JavaParser parser, String targetJdk, Path basePath, String scope) throws IOException {
        List<Map<String, Object>> results = new ArrayList<>();
        
        try {
            // The same parser and symbol solver are reused for every file. A parse that gives no
            // compilation unit adds no findings.
            CompilationUnit cu = parser.parse(javaFile).getResult().orElse(null);
            if (cu == null) return results;
            
            // Normalize path separators to forward slashes
            String relativePath = basePath.relativize(javaFile).toString().replace('\\', '/');
            
            // All method calls are visited before any object creation, so within one file the
            // method findings come before the constructor findings rather than in source order.
            cu.findAll(MethodCallExpr.class).forEach(call -> {
                Map<String, Object> result = analyzeMethodCall(call, relativePath, targetJdk, scope);
                if (result != null) results.add(result);
            });
            
            cu.findAll(ObjectCreationExpr.class).forEach(creation -> {
                Map<String, Object> result = analyzeConstructorCall(creation, relativePath, targetJdk, scope);
                if (result != null) results.add(result);
            });
            
        } catch (StackOverflowError e) {
            System.err.println("StackOverflowError analyzing " + javaFile + ": File too complex, skipping");
        } catch (Exception e) {
            System.err.println("Error analyzing " + javaFile + ": " + e.getMessage());
        }
        
        return results;
    }
    
    /**
     * Returns a finding only for a knowledge-base hit whose severity passes the scope. A resolved
     * call without an entry, an unresolved call with no name match, and any other resolution
     * failure all return null.
     */
    private static Map<String, Object> analyzeMethodCall(MethodCallExpr call, String filePath, String targetJdk, String scope) {
        Map<String, Object> result = new HashMap<>();
        result.put("file", filePath);
        // Becomes 0 when the node has no source position.
        result.put("line_number", call.getBegin().map(pos -> pos.line).orElse(0));
        
        // Always declare methodName - try to resolve signature first, fallback to call name
        String methodName = call.getNameAsString();
        
        result.put("target_jdk", targetJdk);
        
        try {
            // An UnsolvedSymbolException leads to the name-matching fallback, and any other
            // failure leads to the last catch.
            ResolvedMethodDeclaration resolved = call.resolve();
            String signature = resolved.getQualifiedSignature();
            result.put("signature", signature);
            
            // Extract method name properly: get the part before '(' and after the last '.'
            if (signature != null && signature.contains("(")) {
                try {
                    String beforeParams = signature.split("\\(")[0];
                    if (beforeParams.contains(".")) {
                        String actualMethodName = beforeParams.substring(beforeParams.lastIndexOf('.') + 1).trim();
                        if (!actualMethodName.isEmpty() && !actualMethodName.equals(methodName)) {
                            methodName = actualMethodName;
                        }
                    }
                } catch (Exception e) {
                    // ignore, fall back to call name
                }
            }
            
            // Set method_name after trying to extract from signature
            result.put("method_name", methodName);
            
            // An exact string lookup: the key has to match JavaParser's qualified signature,
            // including how the parameter types are spelled and spaced.
            DeprecationInfo deprecationInfo = knowledgeBase.get(signature);
            if (deprecationInfo != null) {
                result.put("reason", deprecationInfo.reason);
                result.put("deprecated_since", deprecationInfo.deprecatedSince);
                result.put("for_removal", deprecationInfo.forRemoval);
                // The removal release is reported only when the target JDK is at or past it;
                // otherwise the finding shows "N/A" even if the entry names a release.
                if (deprecationInfo.isRemovedInTarget(targetJdk)) {
                    result.put("removed_in", deprecationInfo.removedIn);
                } else {
                    result.put("removed_in", "N/A");
                }
                result.put("years_deprecated", deprecationInfo.yearsDeprecated);
                String severity = deprecationInfo.getSeverity(targetJdk);
                result.put("severity", severity);
                result.put("source", deprecationInfo.source);
                
                // Apply scope filter
                if (!shouldIncludeInScope(severity, scope)) {
                    return null;
                }
            } else {
                // Resolved but not in knowledge base
                result.put("status", "RESOLVED");
                return null; // Don't include resolved, non-deprecated methods
            }
            
        } catch (UnsolvedSymbolException e) {
            // Symbol could not be resolved - add UNRESOLVED status but still check KB for the method call text
            String unresolvedSignature = "unresolved:" + call.getNameAsString();
            
            result.put("method_name", methodName);
            
            // Try to match against knowledge base by method name: the key's name before '(' must be the call's name
            for (Map.Entry<String, DeprecationInfo> entry : knowledgeBase.entrySet()) {
                // For example, key "java.lang.Thread.stop()" gives "java.lang.Thread.stop", which
                // ends with ".stop", so an unresolved call named stop matches. The dot keeps a
                // call named "op" from matching it.
                if (entry.getKey().split("\\(")[0].endsWith("." + call.getNameAsString())) {
                    DeprecationInfo deprecationInfo = entry.getValue();
                    result.put("signature", entry.getKey()); // Use the matched KB entry
                    
                    // Extract the actual method name from the KB signature
                    String kbSignature = entry.getKey();
                    if (kbSignature != null && kbSignature.contains("(")) {
                        try {
                            String beforeParams = kbSignature.split("\\(")[0];
                            if (beforeParams.contains(".")) {
                                String actualMethodName = beforeParams.substring(beforeParams.lastIndexOf('.') + 1).trim();
                                if (!actualMethodName.isEmpty()) {
                                    result.put("method_name", actualMethodName);
                                }
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                    
                    result.put("reason", deprecationInfo.reason);
                    result.put("deprecated_since", deprecationInfo.deprecatedSince);
                    result.put("for_removal", deprecationInfo.forRemoval);
                    
                    if (deprecationInfo.isRemovedInTarget(targetJdk)) {
                        result.put("removed_in", deprecationInfo.removedIn);
                    } else {
                        result.put("removed_in", "N/A");
                    }
                    
                    result.put("years_deprecated", deprecationInfo.yearsDeprecated);
                    String severity = deprecationInfo.getSeverity(targetJdk);
                    result.put("severity", severity);
                    result.put("source", deprecationInfo.source);
                    
                    // Apply scope filter
                    if (!shouldIncludeInScope(severity, scope)) {
                        return null;
                    }
                    
                    return result;
                }
            }
            
            // Not found in KB, truly unresolved
            result.put("signature", unresolvedSignature);
            result.put("status", "UNRESOLVED");
            // Unresolved symbols are not included in results
            return null;
        } catch (Exception e) {
            result.put("method_name", methodName);
            result.put("signature", "error:" + call.getNameAsString());
            result.put("status", "ERROR");
            result.put("error", e.getMessage());
            
            // Resolution errors are not included in results
            return null;
        }
        
        return result;
    }
    
    /**
     * Follows the same steps as analyzeMethodCall for object creations, but the finding holds the
     * type as written under "constructor" instead of a method name.
     */
    private static Map<String, Object> analyzeConstructorCall(ObjectCreationExpr creation, String filePath, String targetJdk, String scope) {
        Map<String, Object> result = new HashMap<>();
        result.put("file", filePath);
        result.put("line_number", creation.getBegin().map(pos -> pos.line).orElse(0));
        result.put("constructor", creation.getTypeAsString());
        result.put("target_jdk", targetJdk);
        
        try {
            ResolvedConstructorDeclaration resolved = creation.resolve();
            String signature = resolved.getQualifiedSignature();
            result.put("signature", signature);
            
            // For the fallback below to match the same entries, a constructor key must have the
            // form qualified type name, dot, simple type name, then the parameters, e.g.
            // "java.util.Date.Date(int, int, int)".
            DeprecationInfo deprecationInfo = knowledgeBase.get(signature);
            if (deprecationInfo != null) {
                result.put("reason", deprecationInfo.reason);
                result.put("deprecated_since", deprecationInfo.deprecatedSince);
                result.put("for_removal", deprecationInfo.forRemoval);
                
                if (deprecationInfo.isRemovedInTarget(targetJdk)) {
                    result.put("removed_in", deprecationInfo.removedIn);
                } else {
                    result.put("removed_in", "N/A");
                }
                
                result.put("years_deprecated", deprecationInfo.yearsDeprecated);
                String severity = deprecationInfo.getSeverity(targetJdk);
                result.put("severity", severity);
                result.put("source", deprecationInfo.source);
                
                // Apply scope filter
                if (!shouldIncludeInScope(severity, scope)) {
                    return null;
                }
            } else {
                result.put("status", "RESOLVED");
                return null; // Don't include non-deprecated constructors
            }
            
        } catch (UnsolvedSymbolException e) {
            String constructorName = creation.getTypeAsString();
            // For example, "java.util.Date" gives "Date", and a plain "Date" stays "Date".
            String simpleName = constructorName.substring(constructorName.lastIndexOf('.') + 1);
            
            // Try to match against knowledge base even if symbol is unresolved
            for (Map.Entry<String, DeprecationInfo> entry : knowledgeBase.entrySet()) {
                // By name, as for method calls: the key must be a constructor of the type as
                // written. getTypeAsString() may carry type arguments such as "ArrayList<String>",
                // and such a type then matches no key.
                if (("." + entry.getKey().split("\\(")[0]).endsWith("." + constructorName + "." + simpleName)) {
                    DeprecationInfo deprecationInfo = entry.getValue();
                    result.put("signature", entry.getKey());
                    result.put("reason", deprecationInfo.reason);
                    result.put("deprecated_since", deprecationInfo.deprecatedSince);
                    result.put("for_removal", deprecationInfo.forRemoval);
                    
                    if (deprecationInfo.isRemovedInTarget(targetJdk)) {
                        result.put("removed_in", deprecationInfo.removedIn);
                    } else {
                        result.put("removed_in", "N/A");
                    }
                    
                    result.put("years_deprecated", deprecationInfo.yearsDeprecated);
                    String severity = deprecationInfo.getSeverity(targetJdk);
                    result.put("severity", severity);
                    result.put("source", deprecationInfo.source);
                    
                    // Apply scope filter
                    if (!shouldIncludeInScope(severity, scope)) {
                        return null;
                    }
                    
                    return result;
                }
            }
            
            result.put("signature", "unresolved:" + constructorName);
            result.put("status", "UNRESOLVED");
            // Unresolved symbols are not included in results
            return null;
        } catch (Exception e) {
            result.put("signature", "error:" + creation.getTypeAsString());
            result.put("status", "ERROR");
            result.put("error", e.getMessage());
            // Resolution errors are not included in results
            return null;
        }
        
        return result;
    }
    
    /**
     * One knowledge-base entry, parsed from its JSON object. Absent fields take these defaults:
     * reason "Deprecated", deprecated_since null, for_removal false, removed_in "N/A", years 0 and
     * source "manual".
     */
    private static class DeprecationInfo {
        String reason;
        String deprecatedSince;
        boolean forRemoval;
        String removalVersion;
        String removedIn;
        int yearsDeprecated;
        String source;
        Map<String, String> severityByJdk;
        
        DeprecationInfo(JsonNode node) {
            this.reason = node.has("reason") ? node.get("reason").asText() : "Deprecated";
            this.deprecatedSince = node.has("deprecated_since") ? node.get("deprecated_since").asText() : null;
            this.forRemoval = node.has("for_removal") && node.get("for_removal").asBoolean();
            this.removalVersion = node.has("removal_version") ? node.get("removal_version").asText() : null;
            // Kept as text. isRemovedInTarget parses it only when it is needed, so "N/A" or any
            // other non-number never counts as removed.
            this.removedIn = node.has("removed_in") ? node.get("removed_in").asText() : "N/A";
            // asInt gives 0 for a value that cannot be read as a number.
            this.yearsDeprecated = node.has("years_deprecated") ? node.get("years_deprecated").asInt() : 0;
            this.source = node.has("source") ? node.get("source").asText() : "manual";
            
            // Always a new map, which stays empty when severity_by_jdk is absent, so getSeverity
            // then returns "info" for every target.
            this.severityByJdk = new HashMap<>();
            if (node.has("severity_by_jdk")) {
                JsonNode severityNode = node.get("severity_by_jdk");
                severityNode.fields().forEachRemaining(entry -> {
                    severityByJdk.put(entry.getKey(), entry.getValue().asText());
                });
            }
        }
        
        /**
         * Matches the target string exactly, with no fallback to a nearby version. For example,
         * with {"17": "error"}, target "17" gives "error" and "21" gives "info".
         */
        String getSeverity(String targetJdk) {
            if (severityByJdk != null && severityByJdk.containsKey(targetJdk)) {
                return severityByJdk.get(targetJdk);
            }
            return "info";
        }
        
        /**
         * For example, with removedIn "11", target "17" gives 17 >= 11, so true, and target "8"
         * gives false. Non-integer text in either value, such as "1.8", returns false rather than
         * throwing.
         */
        boolean isRemovedInTarget(String targetJdk) {
            if (removedIn != null && !"N/A".equals(removedIn)) {
                try {
                    int targetVersion = Integer.parseInt(targetJdk);
                    int removedVersion = Integer.parseInt(removedIn);
                    return targetVersion >= removedVersion;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return false;
        }
    }
}
