package com.eltetra.harp.client.md;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.eltetra.harp.client.dto.HARPMetadataEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONMetadataHelper {
    /**
     * Helper - read metadata from a JSON file
     * @param jsonFile the JSON file to read
     * @return metadata entries keyed by file path
     * @throws IOException if the file cannot be read or parsed
     */
    public static Map<String, List<HARPMetadataEntry>> readEntries(Path jsonFile) throws IOException {
        // Decodes with the platform default charset, so non-ASCII names or values depend on the
        // JVM's locale settings.
        String json = new String(Files.readAllBytes(jsonFile));
        ObjectMapper om = new ObjectMapper();
        TypeFactory tf = TypeFactory.defaultInstance();
        JavaType listType = tf.constructCollectionType(ArrayList.class, HARPMetadataEntry.class);
        // Builds the generic type HashMap<String, ArrayList<HARPMetadataEntry>> so Jackson fills
        // in real entry objects and not plain maps.
        JavaType mapType = tf.constructMapType(HashMap.class, tf.constructType(String.class), listType);
        // The JSON root must be an object keyed by project path.
        return om.readValue(json, mapType);
    }

}
