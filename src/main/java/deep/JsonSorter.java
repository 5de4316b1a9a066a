package deep;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.TreeMap;

public class JsonSorter {

    /**
     * Reorders the fields of an object node by name, in place, and those of the objects nested in it.
     */
    public static void sort(JsonNode node) {
        if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            // TreeMap orders names by String.compareTo, so "Z" comes before "a".
            Map<String, JsonNode> fields = new TreeMap<>();
            for (Map.Entry<String, JsonNode> field : object.properties()) {
                fields.put(field.getKey(), field.getValue());
            }
            // Fields were copied first because clearing drops them; re-adding sets the new order.
            object.removeAll();
            object.setAll(fields);
        }
        // This visits array elements and object values, so objects inside arrays are sorted too.
        for (JsonNode child : node) {
            sort(child);
        }
    }

}
